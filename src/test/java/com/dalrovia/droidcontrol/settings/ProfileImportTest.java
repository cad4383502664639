/*
 * Covers the two ways a profile bundle enters the app and what the user sees each time. Opening a
 * bundle file straight from a VIEW intent either lands on the room list with the bundle's profile
 * active or shows an import error dialog. Picking a file from the Profiles screen reports success
 * in a toast and restarts on the room list. Each test builds its bundles in a fresh temporary
 * folder.
 */
package com.dalrovia.droidcontrol.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceFragment;
import android.widget.TextView;

import com.dalrovia.aycontrol.R;
import com.dalrovia.droidcontrol.ProfileManager;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Importing a profile bundle: opened with a VIEW intent, as a file manager does, or chosen in Settings › Profiles › load file. */
@RunWith(RobolectricTestRunner.class)
public class ProfileImportTest {

    /**
     * Fresh for each test, so bundle files from one test never reach another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void viewIntentImportsTheBundleAndOpensIt() throws Exception {
        Activity rooms = AppDriver.openBundle(AppDriver.bundle(folder.getRoot(), "villa", "Villa"));
        // Opening the file lands straight on the room list, with no screen in between.
        assertEquals("RoomListActivity", rooms.getClass().getSimpleName());
        assertEquals("villa", ProfileManager.getActiveProfileUri().getKey());
        assertEquals("villa", ProfileManager.getActiveProfile().getName());
    }

    @Test
    public void brokenBundleShowsTheImportError() throws Exception {
        // A zip holding a profile.a3p entry whose JSON stops right after the "profile" key, so the
        // profile data can't be parsed.
        File broken = AppDriver.zip(new File(folder.getRoot(), "broken.a3z"), "profile.a3p",
                "{\"meta\":{\"version\":8},\"profile\":".getBytes(StandardCharsets.UTF_8));
        Activity main = AppDriver.openBundle(broken);
        AlertDialog error = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.error_importing_profile_invalid_profile_data),
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        // The failed import keeps no profile keyed after the file's name.
        assertTrue(ProfileManager.listProfiles().stream().noneMatch(uri -> uri.getKey().equals("broken")));
        // Close leaves the empty dispatch screen for the room list.
        error.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertEquals("RoomListActivity", AppDriver.followTo(main, "RoomListActivity").getClass().getSimpleName());
    }

    @Test
    public void secondImportedProfileIsRefusedByTheBasicEdition() throws Exception {
        AppDriver.openBundle(AppDriver.bundle(folder.getRoot(), "villa", "Villa"));
        // The second bundle is opened after the first was imported and made active.
        Activity main = AppDriver.openBundle(AppDriver.bundle(folder.getRoot(), "cottage", "Cottage"));
        AlertDialog error = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.error_importing_profile_number_profiles_exceeded),
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        // The refusal leaves the first profile active.
        assertEquals("villa", ProfileManager.getActiveProfileUri().getKey());
    }

    @Test
    public void loadFileImportsTheChosenBundleAndRestartsOnIt() throws Exception {
        PreferenceFragment profiles = AppDriver.openSettings(AppDriver.startApp(), "ProfilePreferencesFragment");
        AppDriver.click(profiles, R.string.profiles_load_file);
        Activity settings = profiles.getActivity();
        // Load file must start a picker for a result; the test answers that same intent with a
        // file URI, as a picker would.
        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());

        File villa = AppDriver.bundle(folder.getRoot(), "villa", "Villa");
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(villa)));
        // Success is reported in a toast before the app restarts onto the room list, where villa
        // is active.
        assertEquals(settings.getString(R.string.profile_imported_successfully), ShadowToast.getTextOfLatestToast());
        Activity rooms = AppDriver.followTo(settings, "RoomListActivity");
        assertEquals("RoomListActivity", rooms.getClass().getSimpleName());
        assertEquals("villa", ProfileManager.getActiveProfile().getName());
    }
}
