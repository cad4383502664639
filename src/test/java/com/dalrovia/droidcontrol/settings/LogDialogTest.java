/*
 * Runs the logging flow end to end: grants storage, enables logging through the Logging screen,
 * writes one slf4j info line and then looks for it in the log dialog's list, in the file attached
 * to a send intent, and in the clipboard when no mail app answers. startLoggingALine sets up the
 * shared state the first two tests need; the third test skips it and makes storage unavailable
 * instead, then checks that enabling fails and is stored as off.
 */
package com.dalrovia.droidcontrol.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrovia.aycontrol.R;
import com.dalrovia.droidcontrol.activity.LogDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.slf4j.LoggerFactory;

/** Settings › Logging: with logging on, the app's slf4j lines show in the log dialog, can be sent and deleted. */
@RunWith(RobolectricTestRunner.class)
public class LogDialogTest {

    /**
     * The form a row takes for the info call in startLoggingALine: level letter, logger name, then
     * the message.
     */
    private static final String LINE = "I/LogDialogTest: A line for the log dialog";

    /** Starts the app, switches logging on in Settings › Logging and logs a line; returns the room screen. */
    private static Activity startLoggingALine() throws Exception {
        // Permission and mounted external storage are both set before the app starts; the last
        // test shows that without mounted storage, enabling logging fails.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity rooms = AppDriver.startApp();
        PreferenceFragment logging = AppDriver.openSettings(rooms, "LoggingPreferencesFragment");
        AppDriver.click(logging, R.string.logging_logging_enabled);
        assertTrue(((CheckBoxPreference) logging.findPreference(logging.getString(R.string.logging_logging_enabled))).isChecked());
        // Logged only after the box is checked, so the line is written while logging is on.
        LoggerFactory.getLogger("LogDialogTest").info("A line for the log dialog");
        return rooms;
    }

    /**
     * True if any row's text ends with the line, so whatever precedes it in a row is ignored; an
     * empty list gives false.
     */
    private static boolean shows(ListView list, String line) {
        boolean shown = false;
        for (int i = 0; i < list.getCount(); i++) {
            shown |= list.getItemAtPosition(i).toString().endsWith(line);
        }
        return shown;
    }

    @Test
    public void loggedLineShowsInTheLogDialogUntilDeleted() throws Exception {
        PreferenceFragment logging = AppDriver.openSettings(startLoggingALine(), "LoggingPreferencesFragment");
        AppDriver.click(logging, R.string.logging_view_logs);
        AppDriver.settle();
        // The dialog is found by type among the fragment manager's fragments; get throws if no
        // LogDialog was shown.
        DialogFragment dialog = (DialogFragment) logging.getFragmentManager().getFragments().stream()
                .filter(fragment -> fragment instanceof LogDialog).findFirst().get();
        ListView list = (ListView) dialog.getDialog().findViewById(R.id.log_list_view);
        assertTrue(shows(list, LINE));

        // Deleting must empty the same list view and reveal the empty view.
        dialog.getDialog().findViewById(R.id.delete_button).performClick();
        AppDriver.settle();
        assertEquals(0, list.getCount());
        assertEquals(View.VISIBLE, dialog.getDialog().findViewById(android.R.id.empty).getVisibility());
    }

    @Test
    public void sendAttachesTheLogToAMailOrWithoutAMailAppCopiesTheReport() throws Exception {
        // Opened once logging holds the line, so the screen has loaded it and offers sending.
        PreferenceFragment logging = AppDriver.openSettings(startLoggingALine(), "LoggingPreferencesFragment");
        AppDriver.settle();
        AppDriver.click(logging, R.string.logging_send_logs);
        Intent mail = shadowOf(logging.getActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        Uri attachment = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The manifest's FileProvider shares the cache's "shared" folder (xml/file_paths).
        assertEquals("com.dalrovia.aycontrol.fileprovider", attachment.getAuthority());
        // The URI's last segment names the attached file in the cache's shared folder, so its
        // contents can be read back to find the logged line.
        File attached = new File(logging.getActivity().getCacheDir(), "shared/" + attachment.getLastPathSegment());
        assertTrue(new String(Files.readAllBytes(attached.toPath()), StandardCharsets.UTF_8).contains(LINE));

        // From here startActivity fails for any intent that no known activity resolves, so the
        // second send finds no mail app and must show the toast and copy the report instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        AppDriver.click(logging, R.string.logging_send_logs);
        assertEquals(logging.getString(R.string.message_could_not_find_mail_app), ShadowToast.getTextOfLatestToast());
        ClipboardManager clipboard = (ClipboardManager) logging.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied report is the same text the send intent carried as EXTRA_TEXT.
        assertEquals(mail.getStringExtra(Intent.EXTRA_TEXT), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void withoutStorageTickingLoggingShowsTheErrorAndStoresItOff() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage is unmounted while permission is granted, so only the storage state blocks
        // logging.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        Activity rooms = AppDriver.startApp();
        PreferenceFragment logging = AppDriver.openSettings(rooms, "LoggingPreferencesFragment");
        AppDriver.click(logging, R.string.logging_logging_enabled);
        AppDriver.settle();
        // Ticking the box must raise the error dialog with the log error message.
        assertEquals(rooms.getString(R.string.message_error_log),
                ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString());
        // The box shows what was stored, not the tick.
        assertFalse(((CheckBoxPreference) logging.findPreference(logging.getString(R.string.logging_logging_enabled))).isChecked());
        // Reopening reads the stored value afresh, which shows that off was persisted and not just
        // displayed.
        PreferenceFragment reopened = AppDriver.openSettings(rooms, "LoggingPreferencesFragment");
        assertFalse(((CheckBoxPreference) reopened.findPreference(reopened.getString(R.string.logging_logging_enabled))).isChecked());
    }
}
