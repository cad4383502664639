package com.dalrovia.droidcontrol.settings;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.widget.TextView;

import com.dalrovia.aycontrol.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Settings › Look and feel: a change, confirmed with a restart, is what the room screen then uses. */
@RunWith(RobolectricTestRunner.class)
public class LookAndFeelTest {

    /** Sets a list value on the Look and feel screen, confirms the restart and returns the room screen. */
    private Activity change(Activity rooms, int key, String value) throws Exception {
        PreferenceFragment screen = AppDriver.openSettings(rooms, "LookAndFeelPreferencesFragment");
        ((ListPreference) screen.findPreference(rooms.getString(key))).setValue(value);
        AppDriver.<android.app.AlertDialog>awaitDialog(null).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return AppDriver.followTo(screen.getActivity(), "RoomListActivity");
    }

    @Test
    public void fontSizeScalesTheRoomNames() throws Exception {
        Activity rooms = AppDriver.startApp();
        float before = ((TextView) rooms.findViewById(R.id.room_name)).getTextSize();
        rooms = change(rooms, R.string.look_and_feel_font_size, "150");
        assertEquals(before * 1.5f, ((TextView) rooms.findViewById(R.id.room_name)).getTextSize(), 0.01f);
    }

    @Test
    public void themeIsAppliedToTheRoomScreen() throws Exception {
        Activity rooms = AppDriver.startApp();
        assertEquals(R.style.PolishedTheme, rooms.getThemeResId());
        rooms = change(rooms, R.string.look_and_feel_theme, "WHITE");
        assertEquals(R.style.WhiteTheme, rooms.getThemeResId());
    }
}
