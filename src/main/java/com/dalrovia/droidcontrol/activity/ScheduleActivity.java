/*
 * Drives the screen that shows and edits the rules a schedule server holds for the active profile.
 * Each server operation runs in a task fragment added under a fixed tag, and its result comes back
 * through one of the TaskCallbacks built in initCallbacks. A start runs as a chain: server
 * selection, server info, push-recipient info, optional push registration, then a rule pull that
 * fills the rule list. Every network step goes through selectServer, which holds the pending
 * continuation in a shared field until a stored address, discovery or manual entry supplies host
 * and port. Rules edited in child activities return through onActivityResult, are pushed one at a
 * time, and a successful push pulls the list again.
 */
package com.dalrovia.droidcontrol.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.dalrovia.app.AppContext;
import com.dalrovia.aycontrol.R;
import com.dalrovia.calendar.CalendarMetaInfo;
import com.dalrovia.command.ReplyCode;
import com.dalrovia.droidcontrol.AppSettings;
import com.dalrovia.droidcontrol.ProfileBundle;
import com.dalrovia.droidcontrol.ProfileManager;
import com.dalrovia.droidcontrol.config.Connection;
import com.dalrovia.droidcontrol.config.JavascriptDriver;
import com.dalrovia.droidcontrol.config.Profile;
import com.dalrovia.droidcontrol.config.device.DeviceInfo;
import com.dalrovia.droidcontrol.config.expression2.ProfileJsonWriter;
import com.dalrovia.droidcontrol.model.ControlValidator;
import com.dalrovia.droidcontrol.model.CriterionRule;
import com.dalrovia.droidcontrol.model.Rule;
import com.dalrovia.droidcontrol.model.RuleBackup;
import com.dalrovia.droidcontrol.description.BracketResolver;
import com.dalrovia.droidcontrol.description.Resolver;
import com.dalrovia.droidcontrol.profile.ProfileVariable;
import com.dalrovia.droidcontrol.profile.ProfileVariableAndValue;
import com.dalrovia.droidcontrol.proto.ScriptLoader;
import com.dalrovia.droidcontrol.resources.ProfileUri;
import com.dalrovia.droidcontrol.schedule.DeviceSelectDialog;
import com.dalrovia.droidcontrol.schedule.DeviceSelectDialog.DeviceSelectListener;
import com.dalrovia.droidcontrol.schedule.EnterAddressDialogFragment;
import com.dalrovia.droidcontrol.schedule.EnterAddressDialogFragment.AddressListener;
import com.dalrovia.droidcontrol.schedule.NotificationRecipient;
import com.dalrovia.droidcontrol.schedule.PullRulesPlusClient.PullResult;
import com.dalrovia.droidcontrol.schedule.PushRecipient;
import com.dalrovia.droidcontrol.schedule.RuleDetailsActivity;
import com.dalrovia.droidcontrol.schedule.DeletableRuleListAdapter.RuleDeleteListener;
import com.dalrovia.droidcontrol.schedule.RuleListFragment;
import com.dalrovia.droidcontrol.schedule.RuleSelectionListener;
import com.dalrovia.droidcontrol.schedule.ScheduleServerActivity;
import com.dalrovia.droidcontrol.schedule.ScheduleServerInfo;
import com.dalrovia.droidcontrol.schedule.ScheduleServerInfo.ProfileInfo;
import com.dalrovia.droidcontrol.schedule.ServerNotFoundDialog;
import com.dalrovia.droidcontrol.schedule.ServerNotFoundDialog.ServerNotFoundListener;
import com.dalrovia.droidcontrol.task.DeleteNotificationInfoTaskFragment;
import com.dalrovia.droidcontrol.task.DeleteRuleTaskFragment;
import com.dalrovia.droidcontrol.task.GetPushInfoTaskFragment;
import com.dalrovia.droidcontrol.task.PullRulesPlusTaskFragment;
import com.dalrovia.droidcontrol.task.PushNotificationInfoTaskFragment;
import com.dalrovia.droidcontrol.task.PushRulesTaskFragment;
import com.dalrovia.droidcontrol.task.SchedulerDiscoveryTaskFragment;
import com.dalrovia.droidcontrol.task.TaskCallbacks;
import com.dalrovia.util.UiUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as the task-callback lookup for its task fragments, receives taps on rules in the list, and
 * receives delete requests from the list adapter. The server info field it reads and replaces
 * throughout is inherited, not declared here.
 */
public class ScheduleActivity extends ScheduleServerActivity implements RoomValueLookup, RuleSelectionListener, RuleDeleteListener {

    private static final Logger logger = LoggerFactory.getLogger(ScheduleActivity.class.getSimpleName());

    /**
     * Continuation that receives the device name, host and port picked by selectServer. Each
     * network action wraps its next step in one of these.
     */
    private interface ServerSelectionCallback {
        public void onServerSelected(String deviceName, String address, int port);
    }

    /**
     * Each task kind has a callback and a fragment field. The callbacks are recreated in
     * initCallbacks on every onCreate. The fragment fields hold the task last started, or the one
     * that onCreate found again by tag after recreation.
     */
    private TaskCallbacks<List<DeviceInfo>> schedulerDiscoveryCallback;
    private TaskCallbacks<ScheduleServerInfo> infoCallback;
    private InfoTaskFragment infoFragment;

    private TaskCallbacks<PullResult> pullRulesCallback;
    private PullRulesPlusTaskFragment pullRulesFragment;

    private TaskCallbacks<List<ReplyCode>> pushRulesCallback;
    private PushRulesTaskFragment pushRulesFragment;

    private TaskCallbacks<ReplyCode> deleteRuleCallback;
    private DeleteRuleTaskFragment deleteRuleFragment;

    private TaskCallbacks<ReplyCode> pushNotificationCallback;
    private PushNotificationInfoTaskFragment pushNotificationFragment;

    private TaskCallbacks<ReplyCode> deleteNotificationCallback;
    private DeleteNotificationInfoTaskFragment deleteNotificationFragment;

    private TaskCallbacks<PushRecipient> getPushInfoCallback;
    private GetPushInfoTaskFragment pushRecipientInfoFragment;

    /**
     * Rules from the last pull or state restore. addRule, updateRule and onRuleDelete then change
     * it in place. It stays null until the first sync.
     */
    private List<Rule> rules;
    private Profile profile;
    private RuleListFragment ruleListFragment;
    /**
     * Temporary JSON file of the active profile, handed to every pull, push and delete task. It is
     * null if writing the file failed.
     */
    private File profileFile;
    private ProgressDialog progressDialog;
    /**
     * Variables and calendars from the last sync. The two resolvers below read these fields on
     * each call, so replacing a list changes the names shown the next time the rule rows are
     * drawn.
     */
    private List<ProfileVariableAndValue> profileVariables;
    private List<CalendarMetaInfo> calendarMetaInfos;

    /**
     * Pending continuation of selectServer. Discovery results, the device picker and the address
     * dialog all deliver to whichever callback was stored last.
     */
    private ServerSelectionCallback serverSelectionCallback;
    /**
     * Push recipient that describes this device, set by the push-info task. isPushRegistered looks
     * for it among the server's notification recipients.
     */
    protected PushRecipient pushNotificationInfo;

    /**
     * Dismiss action of connection error dialogs. It clears the saved server and shows the
     * server-not-found dialog again.
     */
    private final Runnable retryRunnable = new Runnable() {
        @Override public void run() {
            showSetupDialog();
        }
    };

    /**
     * Dismiss action for pull failures that end the session: the error is logged and the screen
     * closes.
     */
    private final Runnable exitRunnable = new Runnable() {
        @Override public void run() {
            logger.warn("Exiting after error.");
            finish();
        }
    };

    /**
     * Turns a variable id inside a rule description into that variable's name by a linear search
     * over the synced variables. An unknown id, or no variables yet, falls back to
     * BracketResolver.DEFAULT.
     */
    private final Resolver profileVariableResolver = new Resolver() {
        @Override public String resolve(String tagId) {
            if (profileVariables != null) {
                for (ProfileVariableAndValue profileVariableAndValue : profileVariables) {
                    ProfileVariable profileVariable = profileVariableAndValue.getVariable();

                    if (profileVariable.getId().equals(tagId)) {
                        return profileVariable.getName();
                    }
                }
            }

            return BracketResolver.DEFAULT.resolve(tagId);
        }
    };

    /**
     * Same lookup for calendars: it matches the calendar id and returns the display name, falling
     * back to BracketResolver.DEFAULT when the id is unknown or no calendars are loaded.
     */
    private final Resolver calendarNameResolver = new Resolver() {
        @Override public String resolve(String calendarIdentifier) {
            if (calendarMetaInfos != null) {
                for (CalendarMetaInfo calendarMetaInfo : calendarMetaInfos) {
                    if (calendarMetaInfo.getCalendarId().equals(calendarIdentifier)) {
                        return calendarMetaInfo.getDisplayName();
                    }
                }
            }

            return BracketResolver.DEFAULT.resolve(calendarIdentifier);
        }
    };

    /**
     * ensureActive runs before the active profile's bundle is read. The steps then go in order:
     * read the profile, load its scripts, write it to profileFile. With no retained info task, the
     * whole connection chain starts. If an info task survived recreation but no pull task did,
     * only the pull starts. If both survived, nothing new starts and their callbacks carry on the
     * flow.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ProfileManager.ensureActive();
        setContentView(R.layout.schedule_activity);

        initCallbacks();
        profile = ProfileManager.getBundle(ProfileManager.getActiveProfileUri()).getProfile();
        loadProfileScripts(profile);
        profileFile = createProfileFile();

        FragmentManager fragmentManager = getSupportFragmentManager();

        infoFragment = (InfoTaskFragment)fragmentManager.findFragmentByTag("infoFragment");
        pullRulesFragment = (PullRulesPlusTaskFragment)fragmentManager.findFragmentByTag("pullRulesPlusFragment");

        if (infoFragment == null) {
            fetchServerInfo();
        } else if (pullRulesFragment == null) {
            startRulePull();
        }

        pushRulesFragment = (PushRulesTaskFragment)fragmentManager.findFragmentByTag("pushRulesFragment");
        deleteRuleFragment = (DeleteRuleTaskFragment)fragmentManager.findFragmentByTag("deleteRuleFragment");
        pushRecipientInfoFragment = (GetPushInfoTaskFragment)fragmentManager.findFragmentByTag("getPushRecipientInfo");
        pushNotificationFragment = (PushNotificationInfoTaskFragment)fragmentManager.findFragmentByTag("pushNotificationInfo");
        deleteNotificationFragment = (DeleteNotificationInfoTaskFragment)fragmentManager.findFragmentByTag("deleteNotificationInfo");

        // The rule list fragment comes from the layout. onProfilesSynchronized, refreshRuleList
        // and isMaxRulesReached all rely on it being present.
        ruleListFragment = (RuleListFragment)fragmentManager.findFragmentById(R.id.rule_list_fragment);

        UiUtils.enableOverflowMenuButton(this);
    }

    /**
     * Only connections that are JavascriptDriver instances get code loaded. All other connection
     * types are left untouched.
     */
    private void loadProfileScripts(Profile profile) {
        for (Connection connection : profile.getConnections()) {
            if (connection instanceof JavascriptDriver) {
                JavascriptDriver driver = (JavascriptDriver)connection;
                loadScript(driver);
            }
        }
    }

    /**
     * The code is read for the active profile's URI and the given driver. A read failure is only
     * logged, so the screen still opens and the driver keeps whatever code it had before.
     */
    private void loadScript(JavascriptDriver driver) {
        try {
            driver.setJsCode(ScriptLoader.loadScriptRaw(ProfileManager.getActiveProfileUri(), driver));
        } catch (IOException e) {
            logger.warn("Could not load JavaScript code", e);
        }
    }

    @Override protected void onDestroy() {
        // On a configuration change the retained tasks may still read the file.
        if (isFinishing() && profileFile != null && !profileFile.delete()) {
            logger.warn("Could not delete temporary profile file " + profileFile);
        }
        super.onDestroy();
    }

    /**
     * Writes the profile as JSON into a uniquely named file in the app cache directory. Any
     * IOException is logged and yields null, so profileFile stays null and later task fragments
     * are configured with that null.
     */
    private File createProfileFile() {
        File cacheDir = AppContext.getContext().getCacheDir();
        File temp = null;

        try {
            // Only the file's content is sent to the server, so its name is a fixed prefix.
            temp = File.createTempFile("profile", "_temp", cacheDir);
            FileOutputStream out = new FileOutputStream(temp);

            ProfileJsonWriter profileJsonWriter = new ProfileJsonWriter();
            profileJsonWriter.write(profile, out);

        } catch (IOException e) {
            logger.error("Error while serializing profile", e);
            temp = null;
        }

        return temp;
    }

    /**
     * Runs again after each invalidateOptionsMenu, which the info callback and
     * onProfilesSynchronized call. The push item switches its title between register and
     * deregister. The variables item is shown only once a sync has supplied variables.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.action_register_deregister_push).setTitle(isPushRegistered() ? R.string.action_deregister_push : R.string.action_register_push);
        menu.findItem(R.id.action_profile_variables).setVisible(profileVariables != null);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.schedule_activity_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Every item handled here returns true, and unknown items go to the superclass. The push item
     * decides at tap time with the same test that set its title.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_info:
                showInfoDialog();
                break;
            case R.id.action_profile_variables:
                showProfileVariables();
                break;
            case R.id.action_export_rules:
                exportRules();
                break;
            case R.id.action_disconnect:
                disconnect();
                break;
            case R.id.action_register_deregister_push:
                if (isPushRegistered()) {
                    deregisterPush();
                } else {
                    registerPush();
                }
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

    /**
     * True only when server info is known, its protocol version is at least 3, this device's
     * recipient is known, and the server's recipient list contains it. For example, a server that
     * reports version 2 always counts as unregistered, whatever its recipient list holds.
     */
    private boolean isPushRegistered() {
        return scheduleServerInfo != null && scheduleServerInfo.getProtocolVersion() >= 3 && pushNotificationInfo != null &&
                                                                                            scheduleServerInfo.getNotificationRecipients().contains(pushNotificationInfo);
    }

    /**
     * Does nothing until the push-info task has produced a recipient. The same holds for
     * deregisterPush below.
     */
    private void registerPush() {
        if (pushNotificationInfo != null) {
            showPushNotificationDialog(pushNotificationInfo);
        }
    }

    private void deregisterPush() {
        if (pushNotificationInfo != null) {
            showDeleteNotificationDialog(pushNotificationInfo);
        }
    }

    /**
     * Only the first profile entry is described. After a successful pull, that entry is the local
     * profile placed there by attachProfileToServerInfo. A null label set puts a null name into
     * the formatted text.
     */
    private void showInfoDialog() {
        String message;

        if (scheduleServerInfo == null) {
            message = getString(R.string.ecopilot_info_not_connected);
        } else {
            String serverName = scheduleServerInfo.getName();
            String ecoPilotVersion = scheduleServerInfo.getEcoPilotVersion();

            String profileDescription = getString(R.string.no_profile); // No profile received yet

            List<ProfileInfo> profiles = scheduleServerInfo.getProfiles();

            if (profiles != null && !profiles.isEmpty()) {
                ProfileInfo profileInfo = profiles.get(0);

                String name = profileInfo.getLabels() == null? null : profileInfo.getLabels().getLocalized();
                int revisionNumber = profileInfo.getRevision();

                profileDescription = String.format(getString(R.string.profile_description_format_string), name, revisionNumber);
            }

            message = String.format(getString(R.string.ecopilot_status_format_string), serverName, ecoPilotVersion, profileDescription);
        }

        new AlertDialog.Builder(this).setTitle(R.string.ecopilot_info_title).setMessage(message).setNeutralButton(R.string.close, null).create().show();
    }

    /**
     * Resolves the server first, because the variables screen receives the address and port along
     * with the variables and the serialized server info. If that serialization fails, the error is
     * logged and the screen opens without the server-info extra.
     */
    private void showProfileVariables() {
        selectServer(new ServerSelectionCallback() {
            @Override public void onServerSelected(String deviceName, String address, int port) {
                Intent intent = new Intent(ScheduleActivity.this, ProfileVariablesActivity.class);
                intent.putStringArrayListExtra("arg:profileVariablesAndValues", ListConverter.tagsToStrings(profileVariables));
                intent.putExtra("arg:serverAddress", address);
                intent.putExtra("arg:serverPort", port);

                try {
                    intent.putExtra("ecoPilotInfo", scheduleServerInfo.toJson().toString());
                } catch (org.b.c e) {
                    logger.error("Error serializing ScheduleServerInfo", e);
                }

                // Request code 2 is matched in onActivityResult, which replaces the variables with
                // the list the child screen returns.
                ProfileManager.setKeepActive(true);
                // request code for editing the profile variables
                startActivityForResult(intent, 2);
            }
        });
    }

    /**
     * A null or empty rule list only shows a toast. Otherwise the backup bundles the profile name,
     * the localized title, all rules and the USER-scope variables. A null export path and a thrown
     * exception both end in the same error dialog.
     */
    private void exportRules() {
        if (rules == null || rules.isEmpty()) {
            UiUtils.showToast(this, R.string.rule_export_error_toast_no_rules, Toast.LENGTH_LONG);
            return;
        }

        try {
            RuleBackup ruleBackup = new RuleBackup(profile.getName(), profile.getTitle().getLocalized(), rules, getUserRules());
            File exportPath = ruleBackup.export();

            if (exportPath == null) {
                UiUtils.showErrorDialog(this, R.string.rule_export_error_message);
            } else {
                UiUtils.showExportDialog(this, exportPath);
            }

        } catch (org.b.c e) {
            logger.error("Error while exporting rules", e);
            UiUtils.showErrorDialog(this, R.string.rule_export_error_message);
        }
    }

    /**
     * Keeps variables whose scope equals the exact string USER. It returns an immutable empty list
     * when no variables are loaded, and otherwise a new list that may itself be empty.
     */
    private List<ProfileVariableAndValue> getUserRules() {
        List<ProfileVariableAndValue> containerItems;

        if (profileVariables == null || profileVariables.isEmpty()) {
            containerItems = Collections.emptyList();
        } else {
            containerItems = new ArrayList<>();

            for (ProfileVariableAndValue tagValue : profileVariables) {
                if ("USER".equals(tagValue.getVariable().getScope())) {
                    containerItems.add(tagValue);
                }
            }
        }

        return containerItems;
    }

    /**
     * Clears the stored server with a null name, a null address and port -1, the values
     * selectServer treats as unset. The next visit to this screen therefore starts discovery
     * again.
     */
    private void disconnect() {
        saveServerInfo((String)null, (String)null, -1);
        finish();
    }

    /**
     * All callbacks refer to the current activity, so each onCreate rebuilds them. Most follow one
     * pattern: onTaskStarted shows or reuses the progress dialog, and onTaskFinished either
     * reports an error or starts the next step of the chain.
     */
    private void initCallbacks() {
        schedulerDiscoveryCallback = new TaskCallbacks<List<DeviceInfo>>() {

            @Override public void onTaskStarted() {
                showConnectProgress();
            }

            @Override public void onProgress(int progress) {
            }

            // With no device, progress closes and the server-not-found dialog offers retry, manual
            // entry or exit. With exactly one device, it is used without asking, through the first
            // of its addresses, and the progress dialog stays up for the next step. With several
            // devices, the user picks one from a dialog.
            @Override public void onTaskFinished(List<DeviceInfo> deviceInfoList) {
                if (deviceInfoList == null || deviceInfoList.isEmpty()) {
                    dismissProgress();
                    showSetupDialog();

                } else if (deviceInfoList.size() == 1) {

                    if (serverSelectionCallback != null) {
                        DeviceInfo deviceInfo = deviceInfoList.get(0);
                        InetSocketAddress address = (InetSocketAddress)deviceInfo.getAddresses().iterator().next();

                        String deviceName = deviceInfo.getDisplayName();
                        String host = formatAddress(address);
                        int port = address.getPort();

                        serverSelectionCallback.onServerSelected(deviceName, host, port);
                    }

                } else {
                    dismissProgress();
                    showDeviceSelectionDialog(deviceInfoList);
                }
            }

            @Override public void onTaskCancelled() {
                finish();
            }
        };

        infoCallback = new TaskCallbacks<ScheduleServerInfo>() {

            @Override public void onTaskStarted() {
                showConnectProgress();
            }

            @Override public void onProgress(int progress) {
            }

            // A null result means the server could not be reached. The error names the stored
            // server, and dismissing it goes through showSetupDialog. The field is overwritten
            // only with a non-null result.
            @Override public void onTaskFinished(ScheduleServerInfo scheduleServerInfo) {
                if (scheduleServerInfo == null) {
                    dismissProgress();
                    String errorMessage = String.format(getString(R.string.format_string_error_message_scheduler_could_not_connect), AppSettings.getEcoPilotServerName());
                    UiUtils.showErrorDialog(ScheduleActivity.this, errorMessage, retryRunnable);
                    return;
                }

                ScheduleActivity.this.scheduleServerInfo = scheduleServerInfo;

                // Servers that report a protocol version above 6 are refused. Dismissing the
                // notice leads back to server setup.
                if (!isSupportedVersion(ScheduleActivity.this.scheduleServerInfo)) {
                    dismissProgress();
                    UiUtils.showDialogOnUiThread(ScheduleActivity.this,
                                                 getString(R.string.error_title_ecobutler_outdated),
                                                 getString(R.string.error_message_ecobutler_outdated),
                                                 new Runnable() {

                                                     @Override public void run() {
                                                         showSetupDialog();
                                                     }
                                                 });
                    return;
                }

                // The menu is refreshed here because the push item's title depends on the new
                // server info. The chain then continues with the push-recipient query.
                invalidateOptionsMenu();
                startPushRecipientInfo();
            }

            @Override public void onTaskCancelled() {
                finish();
            }
        };

        getPushInfoCallback = new TaskCallbacks<PushRecipient>() {

            @Override public void onProgress(int progress) {
            }

            @Override public void onTaskStarted() {
                showConnectProgress();
            }

            // A null recipient means push is unavailable: a notice appears on a first connection
            // only, then rules are pulled. If a recipient exists but is not registered, the
            // progress dialog closes. On a first connection the registration prompt then decides
            // what comes next; otherwise rules are pulled. An already registered recipient goes
            // straight to the pull.
            @Override public void onTaskFinished(PushRecipient pushRecipient) {
                if (pushRecipient == null) {
                    if (AppSettings.isFirstConnection()) {
                        UiUtils.showErrorDialog(ScheduleActivity.this, R.string.error_message_notifications_not_supported);
                    }

                    startRulePull();
                } else {
                    pushNotificationInfo = pushRecipient;

                    if (!isPushRegistered()) {
                        dismissProgress();

                        if (AppSettings.isFirstConnection()) {
                            showPushNotificationDialog(pushRecipient);
                        } else {
                            startRulePull();
                        }
                    } else {
                        startRulePull();
                    }
                }
            }

            @Override public void onTaskCancelled() {
            }
        };

        pushNotificationCallback = new TaskCallbacks<ReplyCode>() {

            @Override public void onTaskStarted() {
                showConnectProgress();
            }

            @Override public void onProgress(int progress) {
            }

            @Override public void onTaskCancelled() {
            }

            // Success clears the first-connection flag and restarts from fetchServerInfo, so the
            // fresh recipient list is checked again before the pull. Failure shows an error and
            // pulls the rules anyway.
            @Override public void onTaskFinished(ReplyCode result) {

                if (result != ReplyCode.OK) {
                    UiUtils.showErrorDialog(ScheduleActivity.this, R.string.error_message_notification_registration_failed);
                    startRulePull();
                } else {
                    AppSettings.setFirstConnection(false);
                    fetchServerInfo();
                }
            }
        };

        deleteNotificationCallback = new TaskCallbacks<ReplyCode>() {

            @Override public void onTaskStarted() {
                showConnectProgress();
            }

            @Override public void onProgress(int progress) {
            }

            @Override public void onTaskCancelled() {
            }

            // Success reruns fetchServerInfo so the recipient list, and with it the menu title, is
            // refreshed. Failure only reports the error and closes the progress dialog, leaving
            // the current rule list as it is.
            @Override public void onTaskFinished(ReplyCode result) {
                if (result == ReplyCode.OK) {
                    logger.trace("Successfully deleted notification info");
                    fetchServerInfo();
                } else {
                    UiUtils.showErrorDialog(ScheduleActivity.this, R.string.error_message_deregister_push);
                    dismissProgress();
                }
            }
        };

        pullRulesCallback = new TaskCallbacks<PullResult>() {
            @Override public void onTaskStarted() {
                showConnectProgress();
            }

            // Progress value 1 switches the dialog text to the synchronizing message. This depends
            // on onTaskStarted having created progressDialog first.
            @Override public void onProgress(int progress) {
                if (progress == 1) {
                    progressDialog.setMessage(getString(R.string.scheduler_message_synchronizing_data));
                }
            }

            // Null means no connection, and dismissing the error leads back to setup. A non-OK
            // status sets the pull-failed setting. ERROR_LICENSE with a matching local profile
            // offers a profile switch; any other failure forgets the server and closes the screen
            // once the error is dismissed. Only an OK status rebuilds the server info around the
            // local profile and fills the list.
            @Override public void onTaskFinished(PullResult result) {
                dismissProgress();

                if (result == null) {
                    String errorMessage = String.format(getString(R.string.format_string_error_message_scheduler_could_not_connect), AppSettings.getEcoPilotServerName());
                    UiUtils.showErrorDialog(ScheduleActivity.this, errorMessage, retryRunnable);
                    return;
                }

                ReplyCode pullRulesStatus = result.getStatus();

                if (pullRulesStatus != ReplyCode.OK) {
                    AppSettings.setPullRulesFailed(true);
                    ProfileUri matchingProfile = findMatchingProfile();

                    if (pullRulesStatus == ReplyCode.ERROR_LICENSE && matchingProfile != null) {
                        showSwitchProfileDialog(matchingProfile);
                    } else {
                        saveServerInfo((String)null, (String)null, -1);
                        UiUtils.showErrorDialog(ScheduleActivity.this, getConnectionErrorMessage(pullRulesStatus), exitRunnable);
                    }

                    return;
                }

                attachProfileToServerInfo();
                onProfilesSynchronized(result.getRules(), result.getVariables(), result.getCalendars());
            }

            @Override public void onTaskCancelled() {
                finish();
            }
        };

        pushRulesCallback = new TaskCallbacks<List<ReplyCode>>() {
            @Override public void onTaskStarted() {
                showConnectProgress();
            }

            // Value 1 switches to the sending message, on the dialog that onTaskStarted created.
            @Override public void onProgress(int progress) {
                if (progress == 1) {
                    progressDialog.setMessage(getString(R.string.message_sending_rule));
                }
            }

            // Handles each reply code in order. An OK code starts a pull, so the list is reloaded
            // from the server. Any other code shows its mapped error, and only
            // ERROR_ALREADY_IMPORTED pulls again after that dialog closes. refreshRuleList sends a
            // one-element list, so it gets back a single code.
            @Override public void onTaskFinished(List<ReplyCode> replyCodes) {
                logger.trace("Results for push rules:");

                if (replyCodes == null || replyCodes.isEmpty()) {
                    dismissProgress();
                    UiUtils.showErrorDialog(ScheduleActivity.this, R.string.error_message_scheduler_push_rule_generic);
                } else {
                    for (final ReplyCode result : replyCodes) {
                        if (result == ReplyCode.OK) {
                            logger.trace("Rule has been pushed succesfully");
                            startRulePull();
                        } else {
                            dismissProgress();
                            UiUtils.showErrorDialog(ScheduleActivity.this, getPushRuleErrorMessageRes(result), new Runnable() {
                                @Override public void run() {
                                    if (result == ReplyCode.ERROR_ALREADY_IMPORTED) {
                                        startRulePull();
                                    }
                                }
                            });
                        }
                    }
                }
            }

            @Override public void onTaskCancelled() {
            }
        };

        deleteRuleCallback = new TaskCallbacks<ReplyCode>() {
            @Override public void onTaskStarted() {
                showConnectProgress();
            }

            // Value 1 switches to the deleting message, on the dialog that onTaskStarted created.
            @Override public void onProgress(int progress) {
                if (progress == 1) {
                    progressDialog.setMessage(getString(R.string.message_deleting_rule));
                }
            }

            @Override public void onTaskCancelled() {
            }

            // Success only logs, because onRuleDelete already removed the rule from the local
            // list. Failure shows the message mapped from the reply code.
            @Override public void onTaskFinished(ReplyCode result) {
                dismissProgress();

                if (result == ReplyCode.OK) {
                    logger.trace("Rule has been deleted successfully");
                } else {
                    UiUtils.showErrorDialog(ScheduleActivity.this, getDeleteRuleErrorMessageRes(result));
                }
            }
        };
    }

    /**
     * Checks an upper bound only: version 6 passes and version 7 fails. No lower bound is checked
     * here.
     */
    private boolean isSupportedVersion(ScheduleServerInfo scheduleServerInfo) {
        return scheduleServerInfo.getProtocolVersion() <= 6;
    }

    /**
     * Yes resolves the server and sends this device's recipient. No clears the first-connection
     * flag, so getPushInfoCallback stops prompting until showSetupDialog sets the flag again, and
     * then pulls the rules.
     */
    private void showPushNotificationDialog(final PushRecipient pushRecipientInfo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.title_dialog_push_notification_info);
        builder.setMessage(R.string.message_dialog_push_notification_info);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                selectServer(new ServerSelectionCallback() {
                    @Override public void onServerSelected(String deviceName, String address, int port) {
                        startPushNotificationFragment(pushRecipientInfo, address, port);
                    }
                });
            }
        });

        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                AppSettings.setFirstConnection(false);
                startRulePull();
            }
        });

        builder.show();
    }

    /**
     * Mirrors the registration prompt. Yes removes this device's recipient on the resolved server.
     * No behaves like declining registration: it clears the first-connection flag and pulls the
     * rules.
     */
    private void showDeleteNotificationDialog(final PushRecipient pushRecipientInfo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.title_dialog_delete_notification_info);
        builder.setMessage(R.string.message_dialog_delete_notification_info);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                selectServer(new ServerSelectionCallback() {
                    @Override public void onServerSelected(String deviceName, String address, int port) {
                        startDeleteNotificationFragment(pushRecipientInfo, address, port);
                    }
                });
            }
        });

        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                AppSettings.setFirstConnection(false);
                startRulePull();
            }
        });

        builder.create().show();
    }

    /**
     * Replaces the server info with a copy whose profile list holds a single entry built from the
     * local profile's title, name and version. Every other field is copied unchanged. Afterwards
     * getFirstProfileInfo and the info dialog describe the local profile, not the one the server
     * reported.
     */
    protected void attachProfileToServerInfo() {
        if (scheduleServerInfo == null) {
            return;
        }

        List<ProfileInfo> profiles = new ArrayList<>();

        profiles.add(new ProfileInfo(profile.getTitle(), profile.getName(), profile.getOptions().getVersion(), true));

        scheduleServerInfo = new ScheduleServerInfo(scheduleServerInfo.getEcoPilotId(), scheduleServerInfo.getName(), scheduleServerInfo.getProtocolVersion(),
                                                    scheduleServerInfo.getEcoPilotVersionCode(), scheduleServerInfo.getEcoPilotVersion(), profiles, scheduleServerInfo.getNotificationRecipients(),
                                                    scheduleServerInfo.getCurrentRules(), scheduleServerInfo.getMaxRules(), scheduleServerInfo.getLocation(),
                                                    scheduleServerInfo.hasInternetCapability(), scheduleServerInfo.hasEmailCapability(),
                                                    scheduleServerInfo.supportsSolarConditions());
    }

    /**
     * Searches the local profiles for one whose key equals the id of the server's first profile
     * and whose version is at least that profile's revision. Example: a server revision of 4
     * accepts a local version 4 or 5 but not 3. The first match in listProfiles order wins, and
     * with no server profile the result is null.
     */
    private ProfileUri findMatchingProfile() {
        ProfileInfo profileInfo = getFirstProfileInfo();

        if (profileInfo != null) {
            String profileInfoId = profileInfo.getProfileId();

            for (ProfileUri scheduleProfile : ProfileManager.listProfiles()) {
                if (scheduleProfile.getKey().equals(profileInfoId)) {
                    ProfileBundle bundle = ProfileManager.getBundle(scheduleProfile);

                    if (bundle != null && bundle.getProfile().getOptions().getVersion() >= profileInfo.getRevision()) {
                        return scheduleProfile;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Shown only when the server reports a profile, whose localized label fills the message. Yes
     * switches to the matching local profile; No closes the screen.
     */
    private void showSwitchProfileDialog(final ProfileUri matchingProfileUri) {
        ProfileInfo profileInfo = getFirstProfileInfo();

        if (profileInfo != null) {
            String profileName = profileInfo.getLabels() == null? null : profileInfo.getLabels().getLocalized();

            new AlertDialog.Builder(this).setTitle(R.string.title_dialog_switch_profile).setMessage(String.format(getString(R.string.message_dialog_switch_profile), profileName))
                                         .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                             @Override public void onClick(DialogInterface dialog, int which) {
                                                 switchProfile(matchingProfileUri);
                                             }
                                         }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).show();
        }
    }

    /**
     * Returns null when server info is missing or its profile list is null or empty.
     */
    private ProfileInfo getFirstProfileInfo() {
        if (scheduleServerInfo == null || scheduleServerInfo.getProfiles() == null || scheduleServerInfo.getProfiles().isEmpty()) {
            return null;
        }

        return scheduleServerInfo.getProfiles().get(0);
    }

    /**
     * Makes the given profile active, then starts MainActivity as the root of a new task.
     * FLAG_ACTIVITY_CLEAR_TASK drops the existing task, this screen included.
     */
    protected void switchProfile(ProfileUri profileUri) {
        ProfileManager.setActiveProfileUri(profileUri);

        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override public void onBackPressed() {
        // Sets the keep-active flag, as finish and every child-activity start in this class also
        // do, before the screen is left.
        ProfileManager.setKeepActive(true);
        super.onBackPressed();
    }

	/* Showing dialogs */

    private String formatAddress(InetSocketAddress address) {
        // InetAddress.toString gives the host name, a slash and the numeric address. When no host
        // name is known the text starts with the slash, which is stripped to leave just the
        // numeric address. A text that starts with a host name is returned unchanged, slash
        // included.
        String format = address.getAddress().toString();
        return format.startsWith("/")? format.substring(1) : format;
    }

    /**
     * A chosen device connects through the first of its addresses, delivered to the pending
     * continuation. Cancelling the picker closes the screen. commitAllowingStateLoss lets the
     * dialog be added even after state was saved, at the price of it not being restored.
     */
    protected void showDeviceSelectionDialog(List<DeviceInfo> deviceInfoList) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        DeviceSelectDialog dialog = new DeviceSelectDialog();
        dialog.setDevices(this, deviceInfoList);

        dialog.setListener(new DeviceSelectListener() {

            @Override public void onDeviceSelected(DeviceInfo deviceInfo) {
                String deviceName = deviceInfo.getDisplayName();
                InetSocketAddress address = (InetSocketAddress)deviceInfo.getAddresses().iterator().next();
                String host = formatAddress(address);
                int port = address.getPort();

                if (serverSelectionCallback != null) {
                    serverSelectionCallback.onServerSelected(deviceName, host, port);
                }
            }

            @Override public void onCancel() {
                finish();
            }
        });

        ft.add(0, dialog, "deviceSelectionDialogFragment").addToBackStack(null).commitAllowingStateLoss();
    }

    /**
     * Creates a dialog only when none is showing, so consecutive tasks in the chain share one
     * visible dialog and its text resets only when a new one is made. The back key may cancel it;
     * a touch outside may not.
     */
    private void showConnectProgress() {
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle(getString(R.string.title_connect_to_server));
            progressDialog.setMessage(getString(R.string.message_connect_to_server));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
    }

    /**
     * Resolves a task name to this activity's current callback for it, so a lookup after
     * recreation gets the rebuilt instance. Any name not listed throws IllegalArgumentException.
     */
    @Override public TaskCallbacks<?> lookupValue(String taskName) {
        switch (taskName) {
        case "schedulerDiscoveryTask":
            return schedulerDiscoveryCallback;

        case "infoTask":
            return infoCallback;

        case "pullRulesPlusTask":
            return pullRulesCallback;

        case "pushRulesTask":
            return pushRulesCallback;

        case "deleteRuleTask":
            return deleteRuleCallback;

        case "pushNotificationTask":
            return pushNotificationCallback;

        case "getPushInfo":
            return getPushInfoCallback;

        case "deleteNotificationTask":
            return deleteNotificationCallback;

        default:
            throw new IllegalArgumentException("TaskCallback unavailable for task " + taskName);
        }
    }

    /**
     * Stores the continuation, then calls it at once with the saved server when both address and
     * port are set. A null address or port -1 starts discovery instead, and the discovery, picker
     * or address dialog delivers to the stored continuation later.
     */
    private synchronized void selectServer(ServerSelectionCallback callback) {
        this.serverSelectionCallback = callback;

        String deviceName = AppSettings.getEcoPilotServerName();
        String address = AppSettings.getEcoPilotServerAddress();
        int port = AppSettings.getEcoPilotServerPort();

        if (address == null || port == -1) {
            showSchedulerDiscovery();
        } else {
            callback.onServerSelected(deviceName, address, port);
        }
    }

    /**
     * Starts a new discovery task on every call. Its results arrive in schedulerDiscoveryCallback.
     */
    private void showSchedulerDiscovery() {
        SchedulerDiscoveryTaskFragment discoveryTaskFragment = new SchedulerDiscoveryTaskFragment();
        getSupportFragmentManager().beginTransaction().add(discoveryTaskFragment, "schedulerDiscoveryFragment").commitAllowingStateLoss();
    }

    /**
     * Forgets the saved server and marks the next connection as a first one, so push registration
     * is offered again. Retry reruns discovery, manual entry opens the address dialog, and cancel
     * closes the screen.
     */
    private void showSetupDialog() {
        saveServerInfo((String)null, (String)null, -1);
        AppSettings.setFirstConnection(true);

        ServerNotFoundDialog.showServerNotFoundDialog(this, new ServerNotFoundListener() {

            @Override public void onRetry() {
                showSchedulerDiscovery();
            }

            @Override public void onEnterAddress() {
                showAddressInputDialog();
            }

            @Override public void onCancel() {
                finish();
            }
        });
    }

    /**
     * Every route that closes this screen, the error runnables and dialog cancels included, passes
     * through here and sets the keep-active flag.
     */
    @Override public void finish() {
        ProfileManager.setKeepActive(true);
        super.finish();
    }

    /**
     * The pending continuation receives the typed address as both device name and host, so the
     * saved server name equals its address. Cancelling closes the screen.
     */
    protected void showAddressInputDialog() {
        EnterAddressDialogFragment fragment = new EnterAddressDialogFragment();

        fragment.setListener(new AddressListener() {
            @Override public void onAddressSelected(String address, int port) {
                serverSelectionCallback.onServerSelected(address, address, port);
            }

            @Override public void onCancel() {
                finish();
            }
        });

        fragment.show(getSupportFragmentManager(), "addressInputDialogFragment");
    }

    /**
     * Saves the chosen server before querying it, so later steps and the connection error message
     * refer to the same stored server.
     */
    private void fetchServerInfo() {
        selectServer(new ServerSelectionCallback() {
            @Override public void onServerSelected(String deviceName, String address, int port) {
                saveServerInfo(deviceName, address, port);
                startInfoFragment(address, port);
            }
        });
    }

    /**
     * The result goes to infoCallback. The fixed tag is what lets onCreate find a retained
     * instance.
     */
    protected void startInfoFragment(String address, int port) {
        infoFragment = new InfoTaskFragment();
        infoFragment.setTarget(address, port);
        getSupportFragmentManager().beginTransaction().add(infoFragment, "infoFragment").commitAllowingStateLoss();
    }

    /**
     * The task receives this activity, and its result arrives in getPushInfoCallback.
     */
    private void startPushRecipientInfo() {
        pushRecipientInfoFragment = new GetPushInfoTaskFragment();
        pushRecipientInfoFragment.setActivity(this);
        getSupportFragmentManager().beginTransaction().add(pushRecipientInfoFragment, "getPushRecipientInfo").commitAllowingStateLoss();
    }

    /**
     * Saves the resolved server, then starts the pull, whose result goes to pullRulesCallback.
     */
    private void startRulePull() {
        selectServer(new ServerSelectionCallback() {
            @Override public void onServerSelected(String deviceName, String address, int port) {
                saveServerInfo(deviceName, address, port);
                startPullRulesFragment(address, port);
            }
        });
    }

    /**
     * Stores three settings. Writing null, null and -1 is what forces selectServer into discovery
     * on its next call.
     */
    private void saveServerInfo(String deviceName, String address, int port) {
        AppSettings.setEcoPilotServerName(deviceName);
        AppSettings.setEcoPilotServerAddress(address);
        AppSettings.setEcoPilotServerPort(port);
    }

    private void startPushNotificationFragment(NotificationRecipient notificationRecipient, String address, int port) {
        pushNotificationFragment = new PushNotificationInfoTaskFragment();
        pushNotificationFragment.configure(notificationRecipient, address, port);

        getSupportFragmentManager().beginTransaction().add(pushNotificationFragment, "pushNotificationInfo").commitAllowingStateLoss();
    }

    private void startDeleteNotificationFragment(NotificationRecipient notificationRecipient, String address, int port) {
        deleteNotificationFragment = new DeleteNotificationInfoTaskFragment();
        deleteNotificationFragment.configure(notificationRecipient, address, port);

        getSupportFragmentManager().beginTransaction().add(deleteNotificationFragment, "deleteNotificationInfo").commitAllowingStateLoss();
    }

    /**
     * Without server info, the info task runs instead, and its callback carries the chain through
     * push info and back here. The two capability flags come from the server info, and bssId is
     * always passed as null.
     */
    private void startPullRulesFragment(String address, int port) {
        if (scheduleServerInfo == null) {
            logger.warn("scheduleServerInfo is null!");
            startInfoFragment(address, port);
            return;
        }

        pullRulesFragment = new PullRulesPlusTaskFragment();

        boolean snapshotCapability = scheduleServerInfo.supportsV6();
        String bssId = null;
        boolean naturalSunRiseAndSetCapability = scheduleServerInfo.supportsV7();

        pullRulesFragment.configure(profileFile, profile, address, port, snapshotCapability, bssId, naturalSunRiseAndSetCapability);
        getSupportFragmentManager().beginTransaction().add(pullRulesFragment, "pullRulesPlusFragment").commitAllowingStateLoss();
    }

    /**
     * Shared by a successful pull and onRestoreInstanceState. It stores all three lists, redraws
     * the rule list with both resolvers and refreshes the menu. rules must be non-null because
     * toArray is called on it; onRestoreInstanceState checks this before calling.
     */
    public void onProfilesSynchronized(List<Rule> rules, List<ProfileVariableAndValue> remoteProfileVariables, List<CalendarMetaInfo> calendarMetaInfos) {
        logger.trace("onProfilesSynchronized()");
        logger.trace("rules = {}", rules);
        logger.trace("profileVariableAndValues = {}", remoteProfileVariables);
        logger.trace("calendarMetaInfos = {}", calendarMetaInfos);

        this.rules = rules;
        this.profileVariables = remoteProfileVariables;
        this.calendarMetaInfos = calendarMetaInfos;

        ruleListFragment.updateRules(profile, rules.toArray(new Rule[rules.size()]), profileVariableResolver, calendarNameResolver);
        invalidateOptionsMenu();
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /* Rule Detail Activity */

    @Override public void onRuleSelected(Profile profile, Rule criterionRule) {
        // Sends the server info as JSON when it is known, the variables without values, the
        // calendars, the serialized rule and the names of all current rules. Request code 0 routes
        // the result to updateRule.
        Intent intent = new Intent(this, RuleDetailsActivity.class);

        if (scheduleServerInfo != null) {
            try {
                intent.putExtra("ecoPilotInfo", scheduleServerInfo.toJson().toString());
            } catch (org.b.c e) {
                logger.error("Error serializing ScheduleServerInfo", e);
            }
        }

        intent.putStringArrayListExtra("profileVariables", ListConverter.scheduleTagsToStrings(getProfileVariables()));
        intent.putStringArrayListExtra("calendarMetaInfos", ListConverter.identifiersToStrings(calendarMetaInfos));

        intent.putExtra("criterionRule", criterionRule.serialize().toString());
        intent.putExtra("existingRuleNames", getExistingRuleNames());
        ProfileManager.setKeepActive(true);
        // request code for editing an existing rule
        startActivityForResult(intent, 0);
    }

    /**
     * Collects names from the local list, the rule being edited included.
     */
    private String[] getExistingRuleNames() {
        List<String> existingRuleNames = new ArrayList<>();

        // Without a rule list, as before the first pull or restore, no names are returned.
        if (rules != null) {
            for (Rule rule : rules) {
                existingRuleNames.add(rule.getName());
            }
        }

        return existingRuleNames.toArray(new String[existingRuleNames.size()]);
    }

    /**
     * Blocked with an error while isMaxRulesReached holds. The existing names are sent only when
     * server info exists, and they are skipped if its serialization fails. Request code 1 routes
     * the result to addRule.
     */
    public void onAddRule(View view) {
        if (isMaxRulesReached()) {
            UiUtils.showErrorDialog(this, R.string.error_message_scheduler_max_rules);
        } else {
            Intent intent = new Intent(this, RuleDetailsActivity.class);

            if (scheduleServerInfo != null) {
                try {
                    intent.putExtra("ecoPilotInfo", scheduleServerInfo.toJson().toString());
                    intent.putExtra("existingRuleNames", getExistingRuleNames());
                } catch (org.b.c e) {
                    logger.error("Error serializing ScheduleServerInfo", e);
                }
            }

            intent.putStringArrayListExtra("profileVariables", ListConverter.scheduleTagsToStrings(getProfileVariables()));
            intent.putStringArrayListExtra("calendarMetaInfos", ListConverter.identifiersToStrings(calendarMetaInfos));
            ProfileManager.setKeepActive(true);
            // request code for adding a new rule
            startActivityForResult(intent, 1);
        }
    }

    private boolean isMaxRulesReached() {
        // Unknown server info counts as full, so nothing can be added before the first info
        // result. It counts the adapter's rows, not the rules field. Example: a maximum of 10 with
        // 10 rows shown blocks; 9 rows allows.
        return scheduleServerInfo == null || ruleListFragment.getRuleAdapter().getCount() >= scheduleServerInfo.getMaxRules();
    }

    /**
     * Drops the values and keeps only the variable definitions. It returns null rather than an
     * empty list when no variables are loaded.
     */
    private List<ProfileVariable> getProfileVariables() {
        List<ProfileVariable> profileVariables;

        if (this.profileVariables == null) {
            profileVariables = null;
        } else {
            profileVariables = new ArrayList<>();

            for (ProfileVariableAndValue profileVariableAndValue : this.profileVariables) {
                profileVariables.add(profileVariableAndValue.getVariable());
            }
        }

        return profileVariables;
    }

    /**
     * Resolves and saves the server, then starts a push task with the profile file, the profile
     * and the given rules. The result arrives in pushRulesCallback.
     */
    private void pushRules(final List<Rule> rules) {
        selectServer(new ServerSelectionCallback() {
            @Override public void onServerSelected(String deviceName, String address, int port) {
                saveServerInfo(deviceName, address, port);
                pushRulesFragment = new PushRulesTaskFragment();
                pushRulesFragment.configure(profileFile, profile, rules, address, port);
                getSupportFragmentManager().beginTransaction().add(pushRulesFragment, "pushRulesFragment").commitAllowingStateLoss();
            }
        });
    }

    /**
     * Only the rule, variable and calendar lists are stored, each as strings. A null rules list is
     * stored as null, which onRestoreInstanceState treats as nothing to restore.
     */
    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList("rules", rulesToStrings(rules));
        outState.putStringArrayList("profileVariableAndValues", ListConverter.tagsToStrings(profileVariables));
        outState.putStringArrayList("calendarMetaInfos", ListConverter.identifiersToStrings(calendarMetaInfos));
    }

    /**
     * Each rule becomes its serialized JSON text. A null input stays null, not an empty list.
     */
    private ArrayList<String> rulesToStrings(List<Rule> rules) {
        ArrayList<String> rulesAsStrings;

        if (rules == null) {
            rulesAsStrings = null;
        } else {
            rulesAsStrings = new ArrayList<>();

            for (Rule rule : rules) {
                rulesAsStrings.add(rule.serialize().toString());
            }
        }

        return rulesAsStrings;
    }

    /**
     * Runs after onCreate, so profile is already set for the validator used in deserializeRules.
     * The lists come back without a server round trip, and the variables and calendars are
     * restored only when rules were saved.
     */
    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        List<Rule> rules = deserializeRules(savedInstanceState.getStringArrayList("rules"));

        if (rules != null) {
            List<ProfileVariableAndValue> tags = ListConverter.stringsToTags(savedInstanceState.getStringArrayList("profileVariableAndValues"));
            List<CalendarMetaInfo> calendarMetaInfos = ListConverter.stringsToIdentifiers(savedInstanceState.getStringArrayList("calendarMetaInfos"));

            onProfilesSynchronized(rules, tags, calendarMetaInfos);
        }
    }

    /**
     * A rule that fails to parse is logged and skipped, so the restored list can be shorter than
     * the saved one. A null input stays null.
     */
    private List<Rule> deserializeRules(ArrayList<String> rulesAsStrings) {
        List<Rule> rules;

        if (rulesAsStrings == null) {
            rules = null;
        } else {
            rules = new ArrayList<>();

            for (String ruleString : rulesAsStrings) {
                try {
                    Rule rule = Rule.deserialize(new org.b.d(ruleString), new ControlValidator(profile));
                    rules.add(rule);
                } catch (Exception e) {
                    logger.error("Error deserializing rule: {}", ruleString, e);
                }
            }
        }

        return rules;
    }

    /**
     * Null and unlisted codes give the generic text. For ERROR_LICENSE, no server profile means
     * the profile-limit message; otherwise the message describes the conflict between the local
     * and server profiles.
     */
    private String getConnectionErrorMessage(ReplyCode replyCode) {
        String message;

        if (replyCode == null) {
            message = getString(R.string.error_message_scheduler_connection_generic);
        } else {
            switch (replyCode) {
            case ERROR_IMPORT_FAILED:
                message = getString(R.string.error_message_profile_import_failed);
                break;
            case ERROR_PROFILE_OUTDATED:
                message = getString(R.string.error_message_scheduler_profile_outdated);
                break;
            case ERROR_LICENSE:
                ProfileInfo profileInfo = getFirstProfileInfo();
                message = profileInfo == null? getString(R.string.scheduler_error_max_profiles) : getProfileConflictMessage();
                break;
            case INSUFFICIENT_STORAGE:
                message = getString(R.string.error_message_scheduler_out_of_memory);
                break;
            default:
                message = getString(R.string.error_message_scheduler_connection_generic);
                break;
            }
        }

        return message;
    }

    /**
     * A missing local title or options, missing server info, an empty server profile list or null
     * labels each fall back to the none label, with revision 0 where no profile exists. Example:
     * local profile at version 5 and an empty server list give the local name with 5 against none
     * with 0.
     */
    private String getProfileConflictMessage() {
        String localProfileName;
        String remoteProfileName;

        int localRevision;
        int remoteRevision;

        String none = getString(R.string.profile_none);

        Profile localProfile = ProfileManager.getActiveProfile();

        if (localProfile == null || localProfile.getTitle() == null || localProfile.getOptions() == null) {
            localProfileName = none;
            localRevision = 0;
        } else {
            localProfileName = localProfile.getTitle().getLocalized();
            localRevision = localProfile.getOptions().getVersion();
        }

        if (scheduleServerInfo == null) {
            remoteProfileName = none;
            remoteRevision = 0;
        } else {
            List<ProfileInfo> profiles = scheduleServerInfo.getProfiles();

            if (profiles == null || profiles.isEmpty()) {
                remoteProfileName = none;
                remoteRevision = 0;
            } else {
                ProfileInfo profileInfo = profiles.get(0);
                remoteProfileName = profileInfo.getLabels() == null? none : profileInfo.getLabels().getLocalized();
                remoteRevision = profileInfo.getRevision();
            }
        }

        String localDescription = formatProfileDescription(localProfileName, localRevision);
        String remoteDescription = formatProfileDescription(remoteProfileName, remoteRevision);

        return String.format(getString(R.string.format_string_profile_conflict), localDescription, remoteDescription);
    }

    private String formatProfileDescription(String profileName, int revisionNumber) {
        return String.format(getString(R.string.profile_description_format_string), profileName, revisionNumber);
    }

    /**
     * Here ERROR_LICENSE maps to the rule-limit text, not the profile-limit text. ERROR_REJECTED
     * and ERROR_ALREADY_IMPORTED share the outdated-rule text. Null and unlisted codes keep the
     * generic text.
     */
    private int getPushRuleErrorMessageRes(ReplyCode replyCode) {
        int messageId = R.string.error_message_scheduler_push_rule_generic;

        if (replyCode != null) {
            switch (replyCode) {
            case ERROR_IMPORT_FAILED:
                messageId = R.string.error_message_rule_import_failed;
                break;
            case ERROR_PROFILE_OUTDATED:
                messageId = R.string.error_message_scheduler_profile_outdated;
                break;
            case ERROR_LICENSE:
                messageId = R.string.error_message_scheduler_max_rules;
                break;
            case INSUFFICIENT_STORAGE:
                messageId = R.string.error_message_scheduler_out_of_memory_rule;
                break;
            case ERROR_REJECTED:
            case ERROR_ALREADY_IMPORTED:
                messageId = R.string.error_message_scheduler_rule_outdated;
                break;
            }
        }

        return messageId;
    }

    /**
     * ERROR_NOT_FOUND gets its own message. The other listed codes reuse the connection messages,
     * and null or unlisted codes keep the generic delete text.
     */
    private int getDeleteRuleErrorMessageRes(ReplyCode replyCode) {
        int messageId = R.string.error_message_scheduler_delete_rule_generic;

        if (replyCode != null) {
            switch (replyCode) {
            case ERROR_IMPORT_FAILED:
                messageId = R.string.error_message_profile_import_failed;
                break;
            case ERROR_PROFILE_OUTDATED:
                messageId = R.string.error_message_scheduler_profile_outdated;
                break;
            case ERROR_LICENSE:
                messageId = R.string.scheduler_error_max_profiles;
                break;
            case INSUFFICIENT_STORAGE:
                messageId = R.string.error_message_scheduler_out_of_memory;
                break;
            case ERROR_NOT_FOUND:
                messageId = R.string.error_message_scheduler_rule_does_not_exist;
                break;
            }
        }

        return messageId;
    }

    /**
     * Handles only RESULT_OK, and the request codes match the startActivityForResult calls above.
     * For code 2 the adapter is notified so the rows are redrawn, and profileVariableResolver then
     * reads the replaced list.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
            case 0: // edited an existing rule
                updateRule(deserializeRuleFromIntent(data));
                break;

            case 1: // added a new rule
                addRule(deserializeRuleFromIntent(data));
                break;

            case 2: // edited the profile variables
                profileVariables = ListConverter.stringsToTags(data.getStringArrayListExtra("arg:profileVariablesAndValues"));
                ruleListFragment.getRuleAdapter().notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Expects the rule's JSON under resultRule. A parse error, or a rule that is not a
     * CriterionRule, is logged and yields null, which addRule and updateRule ignore.
     */
    private CriterionRule deserializeRuleFromIntent(Intent data) {
        String ruleString = data.getStringExtra("resultRule");
        CriterionRule result;

        try {
            result = (CriterionRule)Rule.deserialize(new org.b.d(ruleString), new ControlValidator(profile));
        } catch (Exception e) {
            logger.error("An error occurred while deserializing the rule", e);
            result = null;
        }

        return result;
    }

    /**
     * Creates the list when no sync has happened yet, appends the rule, then redraws the list and
     * pushes the rule.
     */
    private void addRule(CriterionRule rule) {
        if (rule != null) {
            if (rules == null) {
                rules = new ArrayList<>();
            }

            rules.add(rule);
            refreshRuleList(rule);
        }
    }

    /**
     * Expects rules to be non-null. Every entry with the same id is removed and the new version
     * appended, so the edited rule moves to the end. Example: ids A, B, C with B edited become A,
     * C, B.
     */
    private void updateRule(CriterionRule rule) {
        if (rule != null) {
            String ruleId = rule.getId();

            for (Iterator<Rule> iterator = rules.iterator(); iterator.hasNext(); ) {
                String existingRuleId = iterator.next().getId();

                if (existingRuleId.equals(ruleId)) {
                    iterator.remove();
                }
            }

            rules.add(rule);
            refreshRuleList(rule);
        }
    }

    /**
     * Removes the rule from the local list before the server answers; this method does not redraw
     * the list. The deletion runs against the saved or newly discovered server.
     */
    @Override public void onRuleDelete(final Rule rule) {
        rules.remove(rule);

        selectServer(new ServerSelectionCallback() {
            @Override public void onServerSelected(String deviceName, String address, int port) {
                saveServerInfo(deviceName, address, port);
                deleteRuleFragment = new DeleteRuleTaskFragment();
                deleteRuleFragment.configure(profileFile, profile, rule, address, port);
                getSupportFragmentManager().beginTransaction().add(deleteRuleFragment, "deleteRuleFragment").commitAllowingStateLoss();
            }
        });
    }

    /**
     * Redraws the whole list from the current rules, then pushes only the changed rule. An OK
     * reply triggers a pull that replaces the local list with the server's copy.
     */
    private void refreshRuleList(Rule lastUpdatedRule) {
        ruleListFragment.updateRules(profile, rules.toArray(new Rule[rules.size()]), profileVariableResolver, calendarNameResolver);
        List<Rule> singleRuleList = new ArrayList<>();
        singleRuleList.add(lastUpdatedRule);
        pushRules(singleRuleList);
    }
}
