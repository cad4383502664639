package com.dalrovia.droidcontrol.license;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Test code alone hands the app a licence that allows what the BASIC edition refuses (Sonos,
 * JavaScript drivers, SIP intercoms, RGB, more controls): it puts the licence where LicenseManager
 * caches an activated one and records it as installed and checked now, as activation does.
 */
public final class TestLicence {

    private TestLicence() {
    }

    public static void grant() throws Exception {
        License licence = new License();
        licence.setLicenseType(LicenseEdition.PLATINUM_2017);
        licence.setAppVersionCode(300);
        licence.numberOfSonosConnections = 9999;
        licence.numberOfJsConnections = 9999;
        licence.numberOfSceneControls = 9999;
        licence.numberOfSipControls = 9999;
        licence.numberOfRgbControls = 9999;
        licence.numberOfIpCameras = 9999;
        licence.numberOfStandardControls = 9999;
        licence.numberOfControls = 9999;
        licence.numberOfMultimediaButtons = 9999;
        licence.numberOfProfiles = 9999;
        licence.useCustomJavascriptCode = true;
        Field cached = LicenseManager.class.getDeclaredField("cachedLicense");
        cached.setAccessible(true);
        cached.set(null, licence);
        Method setPreference = LicenseManager.class.getDeclaredMethod("setPreference", String.class, String.class);
        setPreference.setAccessible(true);
        for (String key : new String[] {"firstUseTimePrefKey", "lastCheckTimePrefKey"}) {
            Field name = LicenseManager.class.getDeclaredField(key);
            name.setAccessible(true);
            setPreference.invoke(null, name.get(null), String.valueOf(System.currentTimeMillis()));
        }
    }

    /** Back to the BASIC edition, as the app's own reset does. */
    public static void revoke() {
        LicenseManager.resetLicense();
    }
}
