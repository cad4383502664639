/*
 * Drives the app from the room screen into the Language settings, sets the language list to a
 * code, confirms the restart dialog and follows the app back to a new room screen, then checks the
 * locale and a translated room name. The room screen is a new instance after each restart, so
 * every check uses the activity that choose returns.
 */
package com.dalrovia.droidcontrol.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import com.dalrovia.aycontrol.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Settings › Language: a language code, confirmed with a restart, is the language the room screen then shows. */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

    /** Chooses the language on the Language screen, confirms the restart and returns the room screen. */
    private static Activity choose(Activity rooms, String code) throws Exception {
        PreferenceFragment screen = AppDriver.openSettings(rooms, "LanguagePreferencesFragment");
        ((ListPreference) screen.findPreference(rooms.getString(R.string.language))).setValue(code);
        // Setting the value raises the restart dialog, and confirming it with the positive button
        // starts the restart.
        AlertDialog confirm = AppDriver.awaitDialog(null);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return AppDriver.followTo(screen.getActivity(), "RoomListActivity");
    }

    @Test
    public void germanIsShownAfterTheRestartAndAutoGoesBack() throws Exception {
        Activity rooms = AppDriver.startApp();
        assertTrue(AppDriver.findText(rooms.getWindow().getDecorView(), "Kitchen") != null);

        // Reassigned because the restart leaves the old room screen behind.
        rooms = choose(rooms, "de");
        assertEquals("de", rooms.getResources().getConfiguration().locale.getLanguage());
        assertTrue(AppDriver.findText(rooms.getWindow().getDecorView(), "Küche") != null);

        rooms = choose(rooms, "auto");
        // "auto" yields English again, the same language the first check saw with "Kitchen".
        assertEquals("en", rooms.getResources().getConfiguration().locale.getLanguage());
        assertTrue(AppDriver.findText(rooms.getWindow().getDecorView(), "Kitchen") != null);
    }
}
