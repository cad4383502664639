/*
 * Checks which script ScriptLoader.loadScript returns for a driver: a code.js file in the
 * profile's res/connection-driver folder beats the driver's inline code, while a code.enc file or
 * one particular inline string must raise UnsupportedOperationException. profileWith builds each
 * profile in a fresh temporary directory, and driver varies only the inline code.
 */
package com.dalrovia.droidcontrol.proto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.dalrovia.droidcontrol.config.DriverParameter;
import com.dalrovia.droidcontrol.config.JavascriptDriver;
import com.dalrovia.droidcontrol.resources.ProfileUri;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Where a driver's script comes from, and that encrypted scripts are refused, never decoded. */
@RunWith(RobolectricTestRunner.class)
public class ScriptLoaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void bundledScriptWinsOverInlineCode() throws Exception {
        ProfileUri profile = profileWith("code.js", "function main() {}\n".getBytes("UTF-8"));
        // The file ends in a newline that the returned script lacks, so the trailing newline is
        // expected to be dropped.
        assertEquals("function main() {}", ScriptLoader.loadScript(profile, driver("var inline = 1;")));
        // With no file written, the inline code comes back unchanged.
        assertEquals("var inline = 1;", ScriptLoader.loadScript(profileWith(null, null), driver("var inline = 1;")));
    }

    @Test
    public void encryptedScriptsAreRefused() throws Exception {
        // Fixed-formula bytes, identical on every run; the assertion never inspects them.
        byte[] cipherText = new byte[200];
        for (int i = 0; i < cipherText.length; i++) {
            cipherText[i] = (byte) (i * 37 + 11);
        }
        ProfileUri encrypted = profileWith("code.enc", cipherText);
        assertThrows(UnsupportedOperationException.class, () -> ScriptLoader.loadScript(encrypted, driver("")));
        assertThrows(UnsupportedOperationException.class,
                () -> ScriptLoader.loadScript(profileWith(null, null), driver("QUJDREVGR0hJSktMTU5PUFFSU1RVVldY")));
    }

    private ProfileUri profileWith(String file, byte[] content) throws Exception {
        File dir = folder.newFolder();
        if (file != null) {
            File code = new File(dir, "res/connection-driver/" + file);
            // Files.write creates no missing directories, so the folder path is made first.
            code.getParentFile().mkdirs();
            Files.write(code.toPath(), content);
        }
        return ProfileUri.withDirectory("drivers", dir);
    }

    private static JavascriptDriver driver(String inlineCode) {
        return new JavascriptDriver("driver", "Driver", inlineCode, new HashMap<String, DriverParameter>(), null);
    }
}
