/*
 * Imports one bundle, then works the active-profile dialog from the Profiles screen twice. The
 * first pass picks the bundle's entry and loads it, which restarts the app onto the room list. The
 * second pass tries to delete the profile that is now active, which must raise an error dialog and
 * keep the profile listed.
 */
package com.dalrovia.droidcontrol.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrovia.aycontrol.R;
import com.dalrovia.droidcontrol.ProfileManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Settings › Profiles › active profile: the profile dialog loads a profile and refuses to delete the active one. */
@RunWith(RobolectricTestRunner.class)
public class ProfileSelectTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each call opens the Profiles screen anew from the given room screen, so it also works after
     * a restart.
     */
    private static AlertDialog openDialog(Activity rooms) throws Exception {
        PreferenceFragment profiles = AppDriver.openSettings(rooms, "ProfilePreferencesFragment");
        AppDriver.click(profiles, R.string.profiles_active_profile);
        return (AlertDialog) AppDriver.awaitDialog(null);
    }

    /** Checks the list item with the given label. */
    private static void choose(AlertDialog dialog, String label) {
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // Items are compared with equals, so only an item equal to the label string matches.
            if (label.equals(list.getItemAtPosition(i))) {
                // A fresh row view is built for the click; position and id are both the index.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        // A label that isn't listed fails the test here instead of leaving nothing checked.
        throw new AssertionError(label + " not listed");
    }

    @Test
    public void selectActivatesAndDeletingTheActiveIsRefused() throws Exception {
        Activity rooms = AppDriver.startApp();
        ProfileManager.importFile(AppDriver.bundle(folder.getRoot(), "villa", "Villa"));

        AlertDialog dialog = openDialog(rooms);
        choose(dialog, "Villa");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The restart is followed from whichever activity came last, which must lead to the room
        // list.
        rooms = AppDriver.followTo(AppDriver.lastActivity(), "RoomListActivity");
        assertEquals("villa", ProfileManager.getActiveProfile().getName());

        dialog = openDialog(rooms);
        // The negative button is the delete action here, tried while villa is active.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AlertDialog error = (AlertDialog) AppDriver.awaitDialog(dialog);
        assertEquals(rooms.getString(R.string.error_cannot_delete_active_profile),
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        assertTrue(ProfileManager.listProfiles().stream().anyMatch(uri -> uri.getKey().equals("villa")));
    }
}
