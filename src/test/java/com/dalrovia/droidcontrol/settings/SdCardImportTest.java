/*
 * Puts one valid bundle and one zip without a profile into the aycontrol folder of mounted
 * external storage, then starts the app. It checks the single toast that counts both outcomes,
 * checks that the profile was imported, and checks that only the imported file is removed.
 */
package com.dalrovia.droidcontrol.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;

import com.dalrovia.droidcontrol.ProfileManager;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Bundles copied to the "aycontrol" folder of the SD card are imported when the app starts. */
@RunWith(RobolectricTestRunner.class)
public class SdCardImportTest {

    @Test
    public void startImportsTheSdCardBundlesAndCountsTheFailures() throws Exception {
        // Permission and mounted state are set before the app starts, which is when the folder is
        // read.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File folder = new File(Environment.getExternalStorageDirectory(), "aycontrol");
        File good = AppDriver.bundle(folder, "villa", "Villa");
        // Holds only a readme entry, so it can't be read as a profile bundle.
        File broken = AppDriver.zip(new File(folder, "broken.a3z"), "readme.txt", "no profile".getBytes(StandardCharsets.UTF_8));

        AppDriver.startApp();
        assertEquals("1 profile imported from the SD card, 1 failed", ShadowToast.getTextOfLatestToast());
        assertTrue(ProfileManager.listProfiles().stream().anyMatch(uri -> uri.getKey().equals("villa")));
        // An imported file is removed from the folder; the failed one stays.
        assertFalse(good.exists());
        assertTrue(broken.exists());
    }
}
