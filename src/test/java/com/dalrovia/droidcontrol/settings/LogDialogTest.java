package com.dalrovia.droidcontrol.settings;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DialogFragment;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import com.dalrovia.aycontrol.R;
import com.dalrovia.droidcontrol.activity.LogDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.slf4j.LoggerFactory;

/** Settings › Logging: with logging on, the app's slf4j lines show in the log dialog. */
@RunWith(RobolectricTestRunner.class)
public class LogDialogTest {

    @Test
    public void loggedLineShowsInTheLogDialog() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PreferenceFragment logging = AppDriver.openSettings(AppDriver.startApp(), "LoggingPreferencesFragment");
        AppDriver.click(logging, R.string.logging_logging_enabled);
        assertTrue(((CheckBoxPreference) logging.findPreference(logging.getString(R.string.logging_logging_enabled))).isChecked());

        LoggerFactory.getLogger("LogDialogTest").info("A line for the log dialog");
        AppDriver.click(logging, R.string.logging_view_logs);
        AppDriver.settle();
        DialogFragment dialog = (DialogFragment) logging.getFragmentManager().getFragments().stream()
                .filter(fragment -> fragment instanceof LogDialog).findFirst().get();
        ListView list = (ListView) dialog.getDialog().findViewById(R.id.log_list_view);
        boolean shown = false;
        for (int i = 0; i < list.getCount(); i++) {
            shown |= list.getItemAtPosition(i).toString().endsWith("I/LogDialogTest: A line for the log dialog");
        }
        assertTrue(shown);
    }
}
