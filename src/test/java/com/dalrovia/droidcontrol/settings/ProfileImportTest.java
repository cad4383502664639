package com.dalrovia.droidcontrol.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.dalrovia.droidcontrol.ProfileManager;
import com.dalrovia.droidcontrol.activity.MainActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Opening a profile bundle with a VIEW intent on MainActivity, as a file manager does. */
@RunWith(RobolectricTestRunner.class)
public class ProfileImportTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Starts MainActivity on the file and answers the confirm dialog with yes. */
    private Activity openAndConfirm(File file) throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
        Activity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        AlertDialog confirm = (AlertDialog) AppDriver.awaitDialog(null);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return AppDriver.followTo(main, "RoomListActivity");
    }

    @Test
    public void viewIntentImportsTheBundleAndOpensIt() throws Exception {
        Activity rooms = openAndConfirm(AppDriver.bundle(folder.getRoot(), "villa", "Villa"));
        assertEquals("RoomListActivity", rooms.getClass().getSimpleName());
        assertEquals("villa", ProfileManager.getActiveProfileUri().getKey());
        assertEquals("villa", ProfileManager.getActiveProfile().getName());
    }

    @Test
    public void brokenBundleShowsTheImportError() throws Exception {
        File broken = AppDriver.zip(new File(folder.getRoot(), "broken.a3z"), "profile.a3p",
                "{\"meta\":{\"version\":8},\"profile\":".getBytes(StandardCharsets.UTF_8));
        Activity main = openAndConfirm(broken);
        AlertDialog error = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(com.dalrovia.aycontrol.R.string.error_importing_profile_invalid_profile_data),
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        assertTrue(ProfileManager.listProfiles().stream().noneMatch(uri -> uri.getKey().equals("broken")));
    }

    @Test
    public void secondImportedProfileIsRefusedByTheBasicEdition() throws Exception {
        openAndConfirm(AppDriver.bundle(folder.getRoot(), "villa", "Villa"));
        Activity main = openAndConfirm(AppDriver.bundle(folder.getRoot(), "cottage", "Cottage"));
        AlertDialog error = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(com.dalrovia.aycontrol.R.string.error_importing_profile_number_profiles_exceeded),
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        assertEquals("villa", ProfileManager.getActiveProfileUri().getKey());
    }
}
