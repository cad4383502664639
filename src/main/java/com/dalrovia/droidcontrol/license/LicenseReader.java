/*
 * Builds a License from a stream parsed by PlistParser as UTF-8 text. readLicense wraps parser
 * exceptions in LicenseParseException and closes the stream on every path. parseLicence starts
 * from a fresh License, whose field initializers act as defaults, and applies each entry whose
 * ability name it recognizes through the matching setter. It does no validation; LicenseManager
 * checks the version code and device id afterwards.
 */
package com.dalrovia.droidcontrol.license;

import com.dalrovia.droidcontrol.util.PlistParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

class LicenseReader {

    public License readLicense(InputStream stream) throws LicenseParseException, IOException {
        try {
            org.b.b plist = PlistParser.parseArray(new InputStreamReader(stream, "utf-8"));
            return parseLicence(plist);
        } catch (org.b.c e) {
            throw new LicenseParseException(e);
        } finally {
            // Close failures are ignored so they cannot replace the returned license or the parse
            // exception.
            try {stream.close();} catch (IOException ignored) {}
        }
    }

    private License parseLicence(org.b.b plist) {
        // Uses the constructor, not getInstance, so the shared default is never modified.
        // licenseType stays null and appVersionCode stays -1 unless entries set them.
        License result = new License();
        org.b.b licence = plist.e(0).m("licence");
        for (int i=0, c=licence.a(); i<c; i++) {
            org.b.d ability = licence.e(i);
            // Unknown ability names match no case and are skipped, and a repeated name means the
            // last entry wins. A null name would throw NullPointerException, as Java switches on
            // String do.
            switch (ability.k("ability")) {
                case "AppVersionCode":
                    result.setAppVersionCode(readInt(ability));
                    break;
                case "salesPartnerName":
                    result.setSalesPartnerName(readString(ability));
                    break;
                case "salesPartnerEmail":
                    result.setSalesPartnerEmail(readString(ability));
                    break;
                case "salesPartnerPhone":
                    result.setSalesPartnerPhone(readString(ability));
                    break;
                case "V3LicenseType":
                    result.setLicenseType(LicenseEdition.fromCode(readInt(ability)));
                    break;
                case "deviceID":
                    result.setInstallationId(readString(ability));
                    break;
                case "V3NumberOfControls":
                    result.setNumberOfControls(readInt(ability));
                    break;
                case "V3NumberOfStandardControls":
                    result.setNumberOfStandardControls(readInt(ability));
                    break;
                case "V3NumberOfSceneControls":
                    result.setNumberOfSceneControls(readInt(ability));
                    break;
                case "V3NumberOfRGBControls":
                    result.setNumberOfRgbControls(readInt(ability));
                    break;
                case "V3NumberOfSIPControls":
                    result.setNumberOfSipControls(readInt(ability));
                    break;
                case "V3NumberOfMultimediaButtons":
                    result.setNumberOfMultimediaButtons(readInt(ability));
                    break;
                case "V3NumberOfProfiles":
                    result.setNumberOfProfiles(readInt(ability));
                    break;
                case "V3NumberOfPINAreas":
                    result.setNumberOfPinAreas(readInt(ability));
                    break;
                case "V3NumberOfIPCameras":
                    result.setNumberOfIpCameras(readInt(ability));
                    break;
                case "V3NumberOfConnections":
                    result.setNumberOfConnections(readInt(ability));
                    break;
                case "V3NumberOfKNXConnections":
                    result.setNumberOfKnxConnections(readInt(ability));
                    break;
                case "V3NumberOfDMXConnections":
                    result.setNumberOfDmxConnections(readInt(ability));
                    break;
                case "V3NumberOfIRConnections":
                    result.setNumberOfIrConnections(readInt(ability));
                    break;
                case "V3NumberOfSonosConnections":
                    result.setNumberOfSonosConnections(readInt(ability));
                    break;
                case "V3UseLogoImage":
                    result.setUseLogoImage(readBoolean(ability));
                    break;
                case "V3UseHotelMode":
                    result.setUseHotelMode(readBoolean(ability));
                    break;
                case "V3UseRemote":
                    result.setUseRemote(readBoolean(ability));
                    break;
                case "V3UseScheduler":
                    result.setUseScheduler(readBoolean(ability));
                    break;
                case "V3SchedulerUseSolarConditions":
                    result.setUseSolarConditions(readBoolean(ability));
                    break;
                case "V3SchedulerNumberOfProfiles":
                    result.setSchedulerNumberOfProfiles(readInt(ability));
                    break;
                case "V3SchedulerNumberOfRulesPerProfile":
                    result.setSchedulerNumberOfRulesPerProfile(readInt(ability));
                    break;
                case "V3NumberOfJsConnections":
                    result.setNumberOfJsConnections(readInt(ability));
                    break;
                case "V3NumberOfHTTPConnections":
                    result.setNumberOfHttpConnections(readInt(ability));
                    break;
                case "V3UseCustomJSCode":
                    result.setUseCustomJavascriptCode(readBoolean(ability));
                    break;
                case "V3NumberOfSqueezeboxControls":
                    result.setNumberOfSqueezeBoxControls(readInt(ability));
                    break;
            }
        }
        // Entries missing from the data keep their starting values; for example, with no
        // V3NumberOfProfiles entry, numberOfProfiles stays 1.
        return result;
    }

    private String readString(org.b.d ability) {
        return ability.k("value");
    }

    private int readInt(org.b.d obj) {
        return obj.h("value");
    }

    /**
     * If reading the value as a boolean throws, it is read as an int instead, and any non-zero
     * value counts as true: 2 gives true and 0 gives false.
     */
    private boolean readBoolean(org.b.d obj) {
        try {
            return obj.e("value");
        } catch (org.b.c e) {
            return obj.h("value") != 0;
        }
    }
}
