/*
 * Checks the licence code from three angles. First, LicenseReader turns licence plists into
 * License values and refuses malformed ones. Second, both signature verifiers and
 * LicenseManager.activate refuse signatures. Third, ProfileUsage measures a profile against the
 * BASIC edition's limits. The plist and ability helpers build the XML that read hands to
 * LicenseReader as UTF-8 bytes. demoWithExtraSwitches builds profiles by editing the text of the
 * bundled demo profile before ConfigParser reads it. Robolectric runs the tests, so AppContext and
 * AppLocale work without a device.
 */
package com.dalrovia.droidcontrol.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalrovia.app.AppContext;
import com.dalrovia.droidcontrol.config.AppLocale;
import com.dalrovia.droidcontrol.config.Profile;
import com.dalrovia.droidcontrol.config.expression2.ConfigParser;
import com.dalrovia.droidcontrol.config.util.JsSignatureVerifier;
import com.dalrovia.droidcontrol.util.PlistParser;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Licence plists, signatures without a key, and the BASIC edition's limits on a profile. */
@RunWith(RobolectricTestRunner.class)
public class LicenseRulesTest {

    /**
     * Wraps the ability dicts in the envelope the reader is fed: a byte-order mark, then a plist
     * whose top-level array holds one dict whose licence key lists the abilities.
     */
    private static String plist(String abilities) {
        return "\uFEFF<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><array><dict><key>licence</key><array>"
                + abilities + "</array></dict></array></plist>";
    }

    /**
     * The value is pasted in verbatim, so it must already be a whole plist element such as
     * <integer>5</integer> or <true/>.
     */
    private static String ability(String name, String value) {
        return "<dict><key>ability</key><string>" + name + "</string><key>value</key>" + value + "</dict>";
    }

    private static License read(String xml) throws Exception {
        return new LicenseReader().readLicense(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void licencePlistSetsTheAbilitiesItNames() throws Exception {
        // The read succeeds even with V3SomethingNew in the list, so an ability name the reader
        // does not handle is skipped, not a parse error.
        License license = read(plist(ability("AppVersionCode", "<integer>300</integer>")
                + ability("V3LicenseType", "<integer>403</integer>")
                + ability("deviceID", "<string>abc:123</string>")
                + ability("V3NumberOfProfiles", "<integer>5</integer>")
                + ability("V3NumberOfSonosConnections", "<integer>2</integer>")
                + ability("V3UseRemote", "<true/>")
                + ability("V3UseScheduler", "<integer>0</integer>")
                + ability("V3SomethingNew", "<integer>9</integer>")));
        assertEquals(300, license.getAppVersionCode());
        // The integer 403 comes back as LicenseEdition.GOLD_2017, so the reader maps the stored
        // number to an edition.
        assertEquals(LicenseEdition.GOLD_2017, license.getLicenseType());
        assertEquals("abc:123", license.getInstallationId());
        assertEquals(5, license.getNumberOfProfiles());
        assertEquals(2, license.getNumberOfSonosConnections());
        assertTrue(license.isUseRemote());
        assertFalse(license.isUseScheduler());
        // what the plist leaves out keeps the defaults
        assertEquals(0, license.getNumberOfJsConnections());
        assertEquals("Sample support", license.getSalesPartnerName());
    }

    @Test
    public void malformedPlistsAreParseErrors() throws Exception {
        // The fourth entry has 20 digits, above 9.2 × 10^18, so it is out of even a long's range.
        // The fifth holds characters that are not Base64. The last entry stops before any closing
        // tag.
        String[] bad = {
                "<plist><dict><key>licence</key><array/></dict></plist>",      // top level is no array
                plist(ability("V3NumberOfProfiles", "<date>2020</date>")),    // unknown element
                "<plist><array><key>k</key><string>v</string></array></plist>", // key inside an array
                "<plist><array><integer>99999999999999999999</integer></array></plist>",
                "<plist><array><data>***</data></array></plist>",
                "<plist><array>",
        };
        // Each case must throw LicenseParseException in particular: any other exception escapes
        // and fails the test, and a normal return reaches fail.
        for (String xml : bad) {
            try {
                read(xml);
                fail("parsed " + xml);
            } catch (LicenseParseException expected) {
            }
        }
        // Against the 20-digit case above, 3000000000 is over Integer.MAX_VALUE (2147483647) but
        // within long range, so it parses; this places the limit at long, not int.
        org.b.b values = PlistParser.parseArray(new StringReader(
                "<plist><array><data>AP8=</data><integer>3000000000</integer><real>1.5</real><false/></array></plist>"));
        // data is kept as unsigned bytes, an integer beyond int as a long
        assertEquals("[[0,255],3000000000,1.5,false]", values.toString());
    }

    @Test
    public void signaturesAreRefusedWithoutAKey() throws Exception {
        // A fixed seed gives the same data and signatures on every run, so a failure can be
        // repeated.
        Random random = new Random(1);
        // The lengths run from the empty signature up to 256 bytes; both verifiers must answer
        // false for each instead of throwing.
        for (int length : new int[] { 0, 64, 128, 256 }) {
            byte[] data = new byte[100];
            byte[] signature = new byte[length];
            random.nextBytes(data);
            random.nextBytes(signature);
            assertFalse(SignatureVerifier.verify(data, signature));
            assertFalse(JsSignatureVerifier.verifySignature(data, signature));
        }
        // a licence for this very device, signed with what the app has no key for, is not stored
        byte[] licence = plist(ability("AppVersionCode", "<integer>300</integer>") + ability("V3LicenseType", "<integer>404</integer>")
                + ability("deviceID", "<string>" + LicenseManager.getDeviceKey() + "</string>")).getBytes(StandardCharsets.UTF_8);
        // getDeviceKey puts this installation's own key in deviceID, so the device check cannot be
        // what stops this licence. A null result means activate stored nothing for 64 zero bytes
        // as the signature.
        assertNull(LicenseManager.activate(licence, new byte[64]));
        // assertSame checks identity: LicenseManager must still hand out the very instance
        // License.getInstance returns for this platform.
        assertSame(License.getInstance(AppContext.isChromium()), LicenseManager.getLicense());
    }

    /** The demo profile with the given number of extra switches on the kitchen's phone page. */
    private static Profile demoWithExtraSwitches(int extra) throws Exception {
        // The path is relative, so the test must run with the module root as its working
        // directory.
        String json = new String(Files.readAllBytes(Paths.get("src/main/demoprofiles/demo/profile.a3p")), StandardCharsets.UTF_8);
        StringBuilder controls = new StringBuilder();
        StringBuilder placed = new StringBuilder();
        for (int i = 0; i < extra; i++) {
            // Each extra switch writes kitchen_light and shows its state. The ids extra-0, extra-1
            // and so on keep the switches distinct.
            controls.append("{\"type\": \"switch\", \"id\": \"extra-").append(i).append("\", \"label\": {\"en\": \"Extra\"},"
                    + " \"switchSequence\": [{\"action\": \"write\", \"addressId\": \"kitchen_light\", \"expression\": \"ctrl:switch\"}],"
                    + " \"switchExpression\": \"addr:kitchen_light\"},");
            // Placement i goes to row 2 + i, column 0, below the page's two existing rows; for
            // example, extra = 3 fills rows 2, 3 and 4.
            placed.append("{\"component\": {\"type\": \"control\", \"controlId\": \"extra-").append(i)
                    .append("\"}, \"extent\": {\"row\": ").append(2 + i).append(", \"col\": 0}},");
        }
        // replaceFirst edits only the first match of each pattern and leaves the text as it is if
        // there is none. Each inserted entry ends in a comma, so the demo's arrays must already
        // hold an entry after it. rows grows from 2 to 2 + extra so every placement fits.
        json = json.replaceFirst("\"controls\": \\[", "\"controls\": [" + controls)
                .replaceFirst("\"rows\": 2,", "\"rows\": " + (2 + extra) + ",")
                .replaceFirst("\"components\": \\[", "\"components\": [" + placed);
        return new ConfigParser(AppLocale.getInstance()).parse(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void basicEditionAllowsSixStandardControlsAndNoMore() throws Exception {
        License basic = License.getInstance(false);
        // The unchanged demo counts 4 standard controls, so 2 extra make 6, which BASIC accepts,
        // and 3 extra make 7, which it refuses.
        assertEquals(4, ProfileUsage.create(demoWithExtraSwitches(0), 0).getStandardControls());
        assertTrue(ProfileUsage.create(demoWithExtraSwitches(2), 0).matches(basic));
        assertFalse(ProfileUsage.create(demoWithExtraSwitches(3), 0).matches(basic));
        // files with custom code need a licence that allows it
        assertFalse(ProfileUsage.create(demoWithExtraSwitches(0), 1).matches(basic));
    }
}
