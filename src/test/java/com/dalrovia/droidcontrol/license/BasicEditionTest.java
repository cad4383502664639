/*
 * Runs the app with no licence stored and checks what the BASIC edition allows: the Info screen
 * names it, a room still opens without a licence warning, and a signed "sonos" bundle is refused
 * on import. Each test starts the app through LicenceDriver, which steps the main looper and
 * builds each started activity by hand.
 */
package com.dalrovia.droidcontrol.license;

import static com.dalrovia.droidcontrol.settings.AppDriver.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalrovia.aycontrol.R;
import com.dalrovia.droidcontrol.ProfileManager;
import com.dalrovia.droidcontrol.activity.MainActivity;
import com.dalrovia.droidcontrol.settings.AppDriver;

import java.io.File;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** With no licence stored the app is the BASIC edition, and its limits hold. */
@RunWith(RobolectricTestRunner.class)
public class BasicEditionTest {

    /**
     * Gives each test its own empty directory for the exported bundle, removed after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void infoShowsTheBasicEdition() throws Exception {
        PreferenceFragment info = LicenceDriver.openSettings(LicenceDriver.startApp(), "InfoPreferencesFragment");
        assertEquals("Basic", info.findPreference(info.getString(R.string.info_license)).getSummary().toString());
    }

    @Test
    public void openingARoomFindsTheDefaultLicenceAndGoesOn() throws Exception {
        Activity rooms = LicenceDriver.startApp();
        View row = findText(rooms.getWindow().getDecorView(), "Kitchen");
        // The "Kitchen" text itself carries no click listener, so the walk climbs to the first
        // ancestor that does, the row that opens the room.
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        LicenceDriver.idle();
        // The click only records an intent, and building it here is what creates the room screen.
        Activity room = LicenceDriver.build(shadowOf(rooms).getNextStartedActivity());
        LicenceDriver.idle();
        assertEquals("Kitchen", room.getTitle().toString());
        // No warning: RoomDetailsFragment.checkLicense was told the default licence is active
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        AtomicBoolean revoked = new AtomicBoolean();
        // Asked directly, the check reports the default licence and does not call the revoke
        // callback.
        assertEquals(BackgroundCheckManager.LicenseStatus.DEFAULT_LICENSE_ACTIVE,
                UsageStatisticsCheck.getInstance().checkLicense(() -> revoked.set(true)));
        assertFalse(revoked.get());
    }

    @Test
    public void theSonosBundleIsRefusedOnImportEvenWithASignature() throws Exception {
        File bundle = AppDriver.testBundle(folder.getRoot(), "sonos");
        // The zip is opened as a file system so profile.sig can be added in place, and closing it
        // at the end of the try block writes the archive back before the import reads it.
        try (FileSystem zip = FileSystems.newFileSystem(bundle.toPath())) {
            // a signature the app has no key for: it must not lift the licence check
            Files.write(zip.getPath("profile.sig"), new byte[256]);
        }
        Activity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(bundle))).setup().get();
        // The first dialog asks to confirm the import, and its positive button starts it, after
        // which the error dialog follows.
        LicenceDriver.awaitDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog error = LicenceDriver.awaitDialog();
        assertEquals(main.getString(R.string.error_importing_profile_not_license_conform),
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        // The refused bundle leaves no profile with key "sonos" behind.
        assertTrue(ProfileManager.listProfiles().stream().noneMatch(uri -> uri.getKey().equals("sonos")));
    }

}
