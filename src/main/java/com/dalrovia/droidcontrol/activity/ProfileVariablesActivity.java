/*
 * Edits the schedule server's profile variables through a list fragment and background task
 * fragments. onCreate reads the server address and port from the intent, writes the active profile
 * to a temporary file for the tasks, and fills the list from the intent or, after recreation, from
 * the saved state. Selecting or adding a variable opens a details or add activity; its result
 * starts a define or set task, and a delete request starts a delete task at once. Each task looks
 * up its callbacks through lookupValue by name; they show a progress dialog and then update the
 * list fragment or show an error. On finish the current list is returned to the caller.
 */
package com.dalrovia.droidcontrol.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import com.dalrovia.app.AppContext;
import com.dalrovia.aycontrol.R;
import com.dalrovia.command.ReplyCode;
import com.dalrovia.droidcontrol.ProfileManager;
import com.dalrovia.droidcontrol.config.Profile;
import com.dalrovia.droidcontrol.config.expression2.ProfileJsonWriter;
import com.dalrovia.droidcontrol.profile.ProfileVariable;
import com.dalrovia.droidcontrol.profile.ProfileVariableAndValue;
import com.dalrovia.droidcontrol.profile.ProfileVariableType;
import com.dalrovia.droidcontrol.schedule.AddProfileVariableActivity;
import com.dalrovia.droidcontrol.schedule.ProfileVariableDetailsActivity;
import com.dalrovia.droidcontrol.schedule.ProfileVariablesListFragment;
import com.dalrovia.droidcontrol.schedule.ScheduleServerActivity;
import com.dalrovia.droidcontrol.task.DefineProfileVariableTaskFragment;
import com.dalrovia.droidcontrol.task.DefineProfileVariableTaskFragment.DefineProfileVariableResult;
import com.dalrovia.droidcontrol.task.DeleteProfileVariableTaskFragment;
import com.dalrovia.droidcontrol.task.DeleteProfileVariableTaskFragment.DeleteProfileVariableResult;
import com.dalrovia.droidcontrol.task.SetProfileVariableTaskFragment;
import com.dalrovia.droidcontrol.task.SetProfileVariableTaskFragment.SetProfileVariableResult;
import com.dalrovia.droidcontrol.task.TaskCallbacks;
import com.dalrovia.util.UiUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lists the schedule server's profile variables (ProfileVariablesListFragment) and defines, sets
 * and deletes them there. Started by ScheduleActivity with the variables, the server address and
 * port and the server info; returns the variables as they are when it closes.
 */
public class ProfileVariablesActivity extends ScheduleServerActivity
        implements ProfileVariablesListFragment.ProfileVariableCallbacks, RoomValueLookup {

    private static final Logger logger = LoggerFactory.getLogger("ProfileVariablesActivity");

    /**
     * One key serves the incoming extra, the saved instance state and the result extra, so all
     * three carry the same string list format.
     */
    private static final String EXTRA_VARIABLES = "arg:profileVariablesAndValues";
    private static final String EXTRA_SERVER_ADDRESS = "arg:serverAddress";
    private static final String EXTRA_SERVER_PORT = "arg:serverPort";

    /**
     * Tells onActivityResult whether a reply comes from the add activity or the details activity.
     */
    private static final int REQUEST_ADD = 0;
    private static final int REQUEST_EDIT = 1;

    private String serverAddress;
    private int serverPort;
    private Profile profile;
    /**
     * Written once in onCreate and handed to every task fragment; null when writing failed.
     */
    private File profileFile;
    private ProfileVariablesListFragment listFragment;
    private ProgressDialog progressDialog;
    /** The variable being edited, until its result arrives. */
    private ProfileVariable editedVariable;

    /**
     * Found by the define task under "defineProfileVariableTask" through lookupValue.
     */
    private final TaskCallbacks<DefineProfileVariableResult> defineCallback = new TaskCallbacks<DefineProfileVariableResult>() {
        @Override public void onTaskStarted() {
            showProgress();
        }

        @Override public void onProgress(int progress) {
        }

        @Override public void onTaskFinished(DefineProfileVariableResult result) {
            dismissProgress();
            // Only a COMPLETION reply that also carries a profile counts as success; a null
            // result, any other code or a missing profile goes to showError, where a null code
            // gives the generic message.
            if (result != null && result.variable == ReplyCode.COMPLETION && result.profile != null) {
                listFragment.onVariableDefined(result.profile);
            } else {
                showError(result == null ? null : result.variable);
            }
        }

        // Cancelling only closes the dialog; the list stays as it was.
        @Override public void onTaskCancelled() {
            dismissProgress();
        }
    };

    private final TaskCallbacks<SetProfileVariableResult> setCallback = new TaskCallbacks<SetProfileVariableResult>() {
        @Override public void onTaskStarted() {
            showProgress();
        }

        @Override public void onProgress(int progress) {
        }

        @Override public void onTaskFinished(SetProfileVariableResult result) {
            dismissProgress();
            // Success here is ReplyCode.OK; the list fragment is given the old variable and the
            // new value.
            if (result != null && result.status == ReplyCode.OK) {
                listFragment.onVariableSet(result.oldVariable, result.newValue);
            } else {
                showError(result == null ? null : result.status);
            }
        }

        @Override public void onTaskCancelled() {
            dismissProgress();
        }
    };

    private final TaskCallbacks<DeleteProfileVariableResult> deleteCallback = new TaskCallbacks<DeleteProfileVariableResult>() {
        @Override public void onTaskStarted() {
            showProgress();
        }

        @Override public void onProgress(int progress) {
        }

        @Override public void onTaskFinished(DeleteProfileVariableResult result) {
            dismissProgress();
            // The deleted entry is identified by the handle in the result.
            if (result != null && result.variable == ReplyCode.OK) {
                listFragment.onVariableDeleted(result.handle);
            } else {
                showError(result == null ? null : result.variable);
            }
        }

        @Override public void onTaskCancelled() {
            dismissProgress();
        }
    };

    /**
     * Date and time of a timestamp variable (milliseconds); "-" when it holds none.
     */
    public static String formatTimestamp(Long timestamp) {
        // Null and negative values give "-"; zero is formatted as a real date and time in the
        // default locale.
        if (timestamp == null || timestamp < 0) {
            return "-";
        }
        return DateFormat.getDateTimeInstance().format(new Date(timestamp));
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_variables_activity);
        UiUtils.enableOverflowMenuButton(this);

        Intent intent = getIntent();
        serverAddress = intent.getStringExtra(EXTRA_SERVER_ADDRESS);
        // -1 when the intent carries no port.
        serverPort = intent.getIntExtra(EXTRA_SERVER_PORT, -1);

        // The temporary file is written from the active profile each time onCreate runs.
        profile = ProfileManager.getActiveProfile();
        profileFile = createProfileFile();

        listFragment = (ProfileVariablesListFragment) getSupportFragmentManager().findFragmentById(R.id.profile_variables_list_fragment);

        List<ProfileVariableAndValue> variables;
        // A fresh start reads the caller's list; after recreation the saved list is used so edits
        // made here are kept.
        if (savedInstanceState == null) {
            variables = ListConverter.stringsToTags(intent.getStringArrayListExtra(EXTRA_VARIABLES));
        } else {
            variables = ListConverter.stringsToTags(savedInstanceState.getStringArrayList(EXTRA_VARIABLES));
        }
        // A missing list becomes an empty one so the fragment never gets null.
        listFragment.onVariablesReceived(variables == null ? new ArrayList<ProfileVariableAndValue>() : variables);
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored with the same conversion finish uses, so onCreate can read it back with
        // stringsToTags.
        outState.putStringArrayList(EXTRA_VARIABLES, ListConverter.tagsToStrings(listFragment.getVariableAdapter().getItems()));
    }

    @Override protected void onDestroy() {
        // On a configuration change the retained tasks may still read the file.
        if (isFinishing() && profileFile != null && !profileFile.delete()) {
            logger.warn("Could not delete temporary profile file " + profileFile);
        }
        super.onDestroy();
    }

    private File createProfileFile() {
        File cacheDir = AppContext.getContext().getCacheDir();
        File temp;
        try {
            // The name starts with "profile" and ends with "_temp", in the app's cache directory.
            temp = File.createTempFile("profile", "_temp", cacheDir);
            FileOutputStream out = new FileOutputStream(temp);
            try {
                new ProfileJsonWriter().write(profile, out);
            } finally {
                // The stream is closed even when writing throws.
                out.close();
            }
        } catch (IOException e) {
            logger.error("Error while serializing profile", e);
            // On any IOException the partly written file is not returned; tasks then receive null.
            temp = null;
        }
        return temp;
    }

    /**
     * Hands the current variables back to ScheduleActivity.
     */
    @Override public void finish() {
        // The result is always RESULT_OK, including on back, and carries the list as it is now.
        Intent data = new Intent();
        data.putStringArrayListExtra(EXTRA_VARIABLES, ListConverter.tagsToStrings(listFragment.getVariableAdapter().getItems()));
        setResult(Activity.RESULT_OK, data);
        super.finish();
    }

    /**
     * Task fragments call this with their task name; any unknown name throws
     * IllegalArgumentException.
     */
    @Override public TaskCallbacks<?> lookupValue(String taskName) {
        switch (taskName) {
        case "defineProfileVariableTask":
            return defineCallback;
        case "setProfileVariableTask":
            return setCallback;
        case "deleteProfileVariableTask":
            return deleteCallback;
        default:
            throw new IllegalArgumentException("TaskCallback unavailable for task " + taskName);
        }
    }

    @Override public void onItemSelected(ProfileVariableAndValue profileVariableAndValue) {
        ProfileVariable variable = profileVariableAndValue.getVariable();
        // Kept as the variable before editing, because the set task in onActivityResult needs both
        // the old and the new version.
        editedVariable = variable;

        Intent intent = new Intent(this, ProfileVariableDetailsActivity.class);
        intent.putExtra("variable", variable.toJsonObject().toString());
        intent.putExtra("type", variable.getType());
        if (profileVariableAndValue.getValue() != null) {
            // The value is sent as text made by the variable's type and left out when there is
            // none.
            intent.putExtra("value", variable.getType().format(profileVariableAndValue.getValue()));
        }
        Set<String> usedNames = listFragment.getNamesInScope(variable.getScope());
        // The variable's own name is removed so keeping it unchanged does not count as a clash.
        usedNames.remove(variable.getName());
        intent.putExtra("usedNames", usedNames.toArray(new String[usedNames.size()]));
        putServerInfo(intent);
        startActivityForResult(intent, REQUEST_EDIT);
    }

    @Override public void onAddRequested() {
        Intent intent = new Intent(this, AddProfileVariableActivity.class);
        // New variables are checked only against the names in the USER scope.
        Set<String> usedNames = listFragment.getNamesInScope("USER");
        intent.putExtra("usedNames", usedNames.toArray(new String[usedNames.size()]));
        putServerInfo(intent);
        startActivityForResult(intent, REQUEST_ADD);
    }

    @Override public void onDeleteRequested(ProfileVariable profileVariable) {
        DeleteProfileVariableTaskFragment fragment = new DeleteProfileVariableTaskFragment();
        fragment.configure(profileFile, profile, profileVariable, serverAddress, serverPort);
        // commitAllowingStateLoss lets the task start even if the state has already been saved.
        getSupportFragmentManager().beginTransaction().add(fragment, "deleteProfileVariable").commitAllowingStateLoss();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled replies and replies without data go to the superclass unchanged.
        if (resultCode != Activity.RESULT_OK || data == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        ProfileVariable variable = ProfileVariable.fromJson(data.getStringExtra("r:variable"));
        ProfileVariableType type = variable.getType();
        String valueText = data.getStringExtra("r:value");
        // The reply holds the variable as JSON under "r:variable" and its value as text under
        // "r:value", parsed with the variable's type; no text gives a null value.
        Object value = valueText == null ? null : type.parse(valueText);
        ProfileVariableAndValue variableAndValue = new ProfileVariableAndValue(variable, value);

        switch (requestCode) {
        case REQUEST_ADD:
            DefineProfileVariableTaskFragment defineFragment = new DefineProfileVariableTaskFragment();
            defineFragment.configure(profileFile, profile, variableAndValue, serverAddress, serverPort);
            getSupportFragmentManager().beginTransaction().add(defineFragment, "defineProfileVariable").commitAllowingStateLoss();
            break;

        case REQUEST_EDIT:
            SetProfileVariableTaskFragment setFragment = new SetProfileVariableTaskFragment();
            // The set task gets the variable before editing together with the edited variable and
            // value.
            setFragment.configure(profileFile, profile, editedVariable, variableAndValue, serverAddress, serverPort);
            getSupportFragmentManager().beginTransaction().add(setFragment, "setProfileVariable").commitAllowingStateLoss();
            break;

        default:
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void putServerInfo(Intent intent) {
        // Server info is added only when present; if serializing fails the error is logged and the
        // extra is left out.
        if (scheduleServerInfo != null) {
            try {
                intent.putExtra("ecoPilotInfo", scheduleServerInfo.toJson().toString());
            } catch (org.b.c e) {
                logger.error("Error serializing ScheduleServerInfo", e);
            }
        }
    }

    private void showProgress() {
        // A dialog is created only when none is showing, so a second call while one shows keeps
        // the existing dialog.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.message_connect_to_server));
            progressDialog.setIndeterminate(true);
            // The user cannot dismiss it; only the task callbacks close it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void showError(ReplyCode replyCode) {
        // NOT_FOUND and REJECTED get their own messages; every other code, and null, gets the
        // generic one.
        int messageId = R.string.error_message_scheduler_profile_variable_generic;
        if (replyCode == ReplyCode.ERROR_NOT_FOUND) {
            messageId = R.string.error_message_scheduler_profile_variable_does_not_exist;
        } else if (replyCode == ReplyCode.ERROR_REJECTED) {
            messageId = R.string.error_message_scheduler_profile_variable_rejected;
        }
        UiUtils.showErrorDialog(this, messageId);
    }
}
