/*
 * Runs the app from MainActivity to its room screen, opens the scheduler from that screen's menu
 * and drives it against a ScheduleServer on loopback that each test seeds and inspects.
 * openScheduler either stores the server's address and port in AppSettings or leaves them unset,
 * which exercises the not-found, manual address and mDNS paths. Results appear asynchronously, so
 * await and its wrappers repeatedly sleep and idle Robolectric's main looper until a condition
 * holds on the server's rules, profiles or variables or on the shown rule list. The editors the
 * scheduler would start are built by hand and their results fed back with receiveResult.
 */
package com.dalrovia.droidcontrol.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.dalrovia.aycontrol.R;
import com.dalrovia.droidcontrol.AppSettings;
import com.dalrovia.droidcontrol.ProfileManager;
import com.dalrovia.droidcontrol.resources.ProfileUri;
import com.dalrovia.droidcontrol.activity.MainActivity;
import com.dalrovia.droidcontrol.activity.ProfileVariablesActivity;
import com.dalrovia.widget.ItemAdapter;
import com.dalrovia.droidcontrol.profile.ProfileVariable;
import com.dalrovia.droidcontrol.profile.ProfileVariableAndValue;
import com.dalrovia.droidcontrol.profile.ProfileVariableType;
import com.dalrovia.droidcontrol.activity.ScheduleActivity;
import com.dalrovia.droidcontrol.controls.ControlEntry;
import com.dalrovia.droidcontrol.criteria.CriterionType;
import com.dalrovia.droidcontrol.criteria.SwitchIsCriterion;
import com.dalrovia.droidcontrol.criteria.TimeCriterion;
import com.dalrovia.droidcontrol.model.CriterionRule;
import com.dalrovia.droidcontrol.model.Rule;
import com.dalrovia.droidcontrol.model.action.Action;
import com.dalrovia.droidcontrol.model.action.ActionType;
import com.dalrovia.droidcontrol.model.action.WaitAction;
import com.dalrovia.geo.GeoLocation;

import com.dalrovia.widget.SimpleTimePicker;

import devices.ScheduleServer;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/** The scheduler's jobs from the room list's menu, against the schedule-server stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleActivityTest {

    /**
     * A new server per test, so rules, profiles and variables never carry over.
     */
    private ScheduleServer server;

    @Before
    public void setUp() throws Exception {
        // The listening port is read back with getPort wherever the app or a test needs it.
        server = new ScheduleServer(0);
        // Push registration is its own job: on this maker's devices the scheduler skips it.
        ShadowBuild.setManufacturer("Amazon");
    }

    @After
    public void tearDown() {
        // Closing frees the server before the next test builds its own.
        server.close();
    }

    /** Starts the app to the room list and opens the scheduler from its menu. */
    private ScheduleActivity openScheduler(boolean saveServer) throws Exception {
        // Starts from the launcher intent; the loop then follows whatever activity each screen
        // starts until one whose simple name begins with Room is current.
        Activity rooms = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // At most 100 steps: each advances the main looper by 100 ms of Robolectric time and
        // sleeps 20 ms of real time, so background work can post its results before the next
        // started activity is read.
        for (int step = 0; step < 100 && !rooms.getClass().getSimpleName().startsWith("Room"); step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            Intent next = shadowOf(rooms).getNextStartedActivity();
            // Only intents with a component are followed; the class named there is loaded and
            // built with the same intent so its extras arrive.
            if (next != null && next.getComponent() != null) {
                rooms = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            }
        }
        // With false nothing is stored here, and the tests passing false rely on the scheduler
        // finding the server or asking for it.
        if (saveServer) {
            AppSettings.setEcoPilotServerAddress("127.0.0.1");
            AppSettings.setEcoPilotServerPort(server.getPort());
        }
        AppSettings.setFirstConnection(false);
        // The menu click only records an intent; the scheduler is built from that intent after
        // checking that it names ScheduleActivity.
        shadowOf(rooms).clickMenuItem(R.id.menu_item_schedule);
        Intent intent = shadowOf(rooms).getNextStartedActivity();
        assertEquals(ScheduleActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ScheduleActivity.class, intent).setup().get();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of a 30 ms sleep plus a main-looper idle, about 15 seconds of real
        // time.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The condition is checked once more after the loop, so a change made during the last idle
        // still passes, and a timeout fails with a fixed message.
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /** Waits until the first pull has shown its rules (the menu needs the pulled state). */
    private void awaitPulled(ScheduleActivity activity, int rules) throws InterruptedException {
        // Holds once the server has at least one profile, the rule adapter exists with exactly the
        // expected count, and no alert, the progress one included, is still showing; with rules at
        // 0 the adapter must still exist.
        await(() -> !server.getProfiles().isEmpty() && ruleList(activity).getRuleAdapter() != null && ruleList(activity).getRuleAdapter().getCount() == rules
                && (latestDialog() == null || !latestDialog().isShowing()));
    }

    /**
     * Lets a lambda look the adapter up again on each call, so polling sees the fragment's current
     * adapter rather than one captured early.
     */
    private interface ProfilesVariablesList {
        ItemAdapter<ProfileVariableAndValue> get();
    }

    private static RuleListFragment ruleList(ScheduleActivity activity) {
        // Returns null while no fragment is attached under rule_list_fragment.
        return (RuleListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.rule_list_fragment);
    }

    private static List<String> shownNames(ScheduleActivity activity) {
        List<String> names = new ArrayList<>();
        RuleListAdapter adapter = ruleList(activity).getRuleAdapter();
        // A missing adapter yields an empty list instead of an exception, so this can be polled
        // before the first pull; names come in adapter order, which is the order shown.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            names.add(adapter.getItem(i).getName());
        }
        return names;
    }

    private static CriterionRule rule(String name, boolean enabled) {
        // Each seeded rule has a 7:30 time criterion and one wait action of 5; the singleton list
        // is copied into an ArrayList so the rule holds a modifiable list.
        CriterionRule rule = new CriterionRule(name, new TimeCriterion(7, 30), new ArrayList<Action>(Collections.singletonList(new WaitAction(5))));
        rule.setEnabled(enabled);
        return rule;
    }

    private void hold(CriterionRule rule) {
        // Stores the rule's id, revision and serialized JSON on the server, which the app then
        // pulls when it connects.
        server.putRule(rule.getId(), rule.getRevision(), rule.serialize().toString());
    }

    private static AlertDialog latestDialog() {
        // Null when no alert has been shown yet.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static String dialogMessage() {
        // Expects an alert to exist; with none, latestDialog is null and this throws.
        return shadowOf(latestDialog()).getMessage().toString();
    }

    /** Waits for an alert showing the given title or message (the progress dialog is an alert too). */
    private static AlertDialog awaitDialog(int text) throws InterruptedException {
        // Compares resolved text, not resource ids, with both message and title, so an alert
        // matches whichever of the two carries the text.
        String shown = RuntimeEnvironment.getApplication().getString(text);
        await(() -> latestDialog() != null && latestDialog().isShowing()
                && (shown.equals(shadowOf(latestDialog()).getMessage()) || shown.equals(shadowOf(latestDialog()).getTitle())));
        return latestDialog();
    }

    @Test
    public void connectsUploadsTheProfileAndListsRulesEnabledFirstThenByName() throws Exception {
        hold(rule("Zeta", true));
        hold(rule("Beta", false));
        hold(rule("alpha", true));
        ScheduleActivity activity = openScheduler(true);

        awaitPulled(activity, 3);
        // Enabled rules come before disabled ones, then names compare without regard to case: a
        // case-sensitive compare would put Zeta before alpha, since 'Z' is 90 and 'a' is 97.
        assertEquals(List.of("alpha", "Zeta", "Beta"), shownNames(activity));
        // The app's starting profile, demo, is expected on the server after connecting.
        assertTrue(server.getProfiles().containsKey("demo"));
    }

    @Test
    public void newerServerGetsTheOutdatedDialog() throws Exception {
        // The server reports protocol version 7, which the app is expected to treat as newer than
        // its own.
        server.setProtocolVersion(7);
        openScheduler(true);

        awaitDialog(R.string.error_message_ecobutler_outdated);
        // Nothing is uploaded once the version check fails.
        assertTrue(server.getProfiles().isEmpty());
    }

    @Test
    public void aServerHoldingAnotherProfileOffersToSwitchToIt() throws Exception {
        // The first connection puts demo on the server; then demo-tiles becomes the active profile
        // for the second opening.
        awaitPulled(openScheduler(true), 0);
        for (ProfileUri uri : ProfileManager.listProfiles()) {
            if (uri.getKey().equals("demo-tiles")) {
                ProfileManager.setActiveProfileUri(uri);
            }
        }
        ScheduleActivity activity = openScheduler(true);

        // the box holds one profile: the upload of another is refused (555), and the app offers the held one
        AlertDialog offer = awaitDialog(R.string.title_dialog_switch_profile);
        // The refused upload leaves demo as the only profile held.
        assertEquals(Collections.singleton("demo"), server.getProfiles().keySet());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting the offer switches the active profile to the held one and restarts at
        // MainActivity.
        assertEquals("demo", ProfileManager.getActiveProfileUri().getKey());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noServerFoundThenAnEnteredAddressConnects() throws Exception {
        hold(rule("Found", true));
        // mDNS discovery browses on the Wi-Fi address: here loopback, where it finds nothing.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        ScheduleActivity activity = openScheduler(false);

        // The neutral button of the not-found alert opens the manual address dialog, looked up by
        // its fragment tag once the looper has run.
        awaitDialog(R.string.message_server_not_found_dialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        EnterAddressDialogFragment dialog = (EnterAddressDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("addressInputDialogFragment");
        View view = dialog.getView();
        view.findViewById(R.id.enter_address_radio_button).performClick();
        int[] octets = {R.id.ip_address_edit_text_1, R.id.ip_address_edit_text_2, R.id.ip_address_edit_text_3, R.id.ip_address_edit_text_4};
        // The fourth octet is typed as 300; the field is expected to show 255, so entries above
        // 255 are clamped rather than rejected.
        String[] typed = {"127", "0", "0", "300"};
        for (int i = 0; i < 4; i++) {
            ((EditText) view.findViewById(octets[i])).setText(typed[i]);
        }
        assertEquals("255", ((EditText) view.findViewById(octets[3])).getText().toString());
        ((EditText) view.findViewById(octets[3])).setText("1");
        ((EditText) view.findViewById(R.id.port_edit_text)).setText(String.valueOf(server.getPort()));
        view.findViewById(R.id.connect_button).performClick();

        await(() -> !shownNames(activity).isEmpty());
        assertEquals(List.of("Found"), shownNames(activity));
        // The entered address and port end up in AppSettings.
        assertEquals("127.0.0.1", AppSettings.getEcoPilotServerAddress());
        assertEquals(server.getPort(), AppSettings.getEcoPilotServerPort());
    }

    @Test
    public void discoveryFindsTheServerAnnouncedOnTheNetwork() throws Exception {
        hold(rule("Announced", true));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // Announces over mDNS on loopback, the address the Wi-Fi shadow reports;
        // try-with-resources closes the announcer at the end.
        try (JmDNS announcer = JmDNS.create(InetAddress.getLoopbackAddress(), "box")) {
            // Registers a TCP service on the server's port, which discovery is expected to store
            // in AppSettings.
            announcer.registerService(ServiceInfo.create("_ecopilot._tcp.local.", "Schedule box", server.getPort(), ""));
            ScheduleActivity activity = openScheduler(false);

            await(() -> !shownNames(activity).isEmpty());
            assertEquals(List.of("Announced"), shownNames(activity));
            assertEquals(server.getPort(), AppSettings.getEcoPilotServerPort());
        }
    }

    @Test
    public void ruleMadeInTheEditorLandsOnTheServerAndEditingRaisesItsRevision() throws Exception {
        ScheduleActivity activity = openScheduler(true);
        awaitPulled(activity, 0);

        // onAddRule starts the rule editor; the test builds it from the recorded intent.
        activity.onAddRule(null);
        Intent add = shadowOf(activity).getNextStartedActivity();
        RuleDetailsActivity editor = Robolectric.buildActivity(RuleDetailsActivity.class, add).setup().get();
        ((EditText) editor.findViewById(R.id.rule_name)).setText("Morning light");
        // the time comes from the criterion details screen as the add-criterion screen opens it
        editor.findViewById(R.id.add_criterion_button).performClick();
        Intent addCriterion = shadowOf(editor).getNextStartedActivity();
        // The criterion screen is built from a fresh intent naming TIME, not from the one the
        // editor started; only its result is fed back against that started intent.
        CriterionDetailsActivity details = Robolectric.buildActivity(CriterionDetailsActivity.class,
                new Intent().putExtra("criterionType", CriterionType.TIME)).setup().get();
        SimpleTimePicker time = details.findViewById(R.id.time);
        // 6 and 45 are later expected in the JSON as the zero-padded "06:45".
        time.setHour(6);
        time.setMinute(45);
        details.findViewById(R.id.save_button).performClick();
        // Delivers the screen's result code and intent to the editor as the answer to
        // addCriterion, as the platform would on return.
        shadowOf(editor).receiveResult(addCriterion, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
        // a second criterion and a second action, both removed again in the editor
        editor.findViewById(R.id.add_criterion_button).performClick();
        // This criterion skips its screen: its JSON is handed straight back under criterionResult.
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("criterionResult", new SwitchIsCriterion("kitchen-switch", "On", true).toJson().toString()));
        // the switch action comes from the action details screen: the kitchen light, on
        editor.findViewById(R.id.add_action_button).performClick();
        Intent addAction = shadowOf(editor).getNextStartedActivity();
        ActionDetailsActivity actionDetails = Robolectric.buildActivity(ActionDetailsActivity.class,
                new Intent().putExtra("actionType", ActionType.SET_SWITCH)).setup().get();
        Spinner switches = actionDetails.findViewById(R.id.selected_switch_spinner);
        for (int i = 0; i < switches.getCount(); i++) {
            // Picks the spinner entry whose control id is kitchen-switch; if none matches, the
            // selection stays as it was.
            if (((ControlEntry) switches.getItemAtPosition(i)).getControl().getId().equals("kitchen-switch")) {
                switches.setSelection(i);
            }
        }
        ((CompoundButton) actionDetails.findViewById(R.id.toggle_on_off)).setChecked(true);
        // Runs anything the selection and the toggle posted to the main looper before save reads
        // the screen.
        shadowOf(Looper.getMainLooper()).idle();
        actionDetails.findViewById(R.id.save_button).performClick();
        shadowOf(editor).receiveResult(addAction, shadowOf(actionDetails).getResultCode(), shadowOf(actionDetails).getResultIntent());
        editor.findViewById(R.id.add_action_button).performClick();
        // A second action, a wait of 9, arrives directly as JSON under actionResult.
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("actionResult", new WaitAction(9).toJson().toString()));
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup criteria = editor.findViewById(R.id.criteria_layout);
        // Child 1 is the switch criterion added second; its delete asks for confirmation, accepted
        // with the positive button.
        criteria.getChildAt(1).findViewById(R.id.delete_image_view).performClick();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ViewGroup actions = editor.findViewById(R.id.actions_layout);
        // Child 1 of the actions is the wait action, removed the same way.
        actions.getChildAt(1).findViewById(R.id.delete_image_view).performClick();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        editor.findViewById(R.id.button_ok).performClick();
        // The editor's result goes back to the scheduler as the answer to the add intent, after
        // which the rule is expected on the server.
        shadowOf(activity).receiveResult(add, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());

        await(() -> server.getRules().size() == 1 && shownNames(activity).contains("Morning light"));
        String sent = server.getRules().values().iterator().next();
        Rule created = ruleList(activity).getRuleAdapter().getItems().get(0);
        // The server holds exactly the JSON of the rule the list shows, so the upload and the list
        // agree.
        assertEquals(created.serialize().toString(), sent);
        // The time arrives as 06:45, and no SWITCH_IS criterion survives the deletion.
        assertTrue(sent, sent.contains("\"at\":\"06:45\"") && !sent.contains("SWITCH_IS"));
        // One action is left: the wait was deleted and the switch kept.
        assertEquals(1, new JSONObject(sent).getJSONArray("actions").length());
        JSONObject switchAction = new JSONObject(sent).getJSONArray("actions").getJSONObject(0);
        assertEquals("SET_SWITCH", switchAction.getString("type"));
        assertEquals("kitchen-switch", switchAction.getString("control"));
        assertTrue(switchAction.getBoolean("value"));

        // Editing: the list opens the editor with the rule; a new name keeps the id, raises the revision.
        ListView listView = ruleList(activity).getListView();
        // Clicking row 0, the only rule, opens the editor with an intent carrying that rule.
        listView.performItemClick(null, 0, 0);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        RuleDetailsActivity editor2 = Robolectric.buildActivity(RuleDetailsActivity.class, edit).setup().get();
        ((EditText) editor2.findViewById(R.id.rule_name)).setText("Early light");
        editor2.findViewById(R.id.button_ok).performClick();
        shadowOf(activity).receiveResult(edit, shadowOf(editor2).getResultCode(), shadowOf(editor2).getResultIntent());

        // Looked up by the created rule's id: the edit must replace that entry, not add another.
        await(() -> server.getRules().get(created.getId()).contains("Early light"));
        await(() -> shownNames(activity).equals(List.of("Early light")));
        JSONObject edited = new JSONObject(server.getRules().get(created.getId()));
        assertEquals("Early light", edited.getString("name"));
        // The revision is exactly one above the one created.
        assertEquals(created.getRevision() + 1, edited.getInt("revision"));
    }

    @Test
    public void theSunCriterionOpensForAServerWestOfGreenwichAndSavesOnlyAnOffset() throws Exception {
        // The returned scheduler is not used; the criterion screen is built directly with a
        // serialized location at latitude 40.7, longitude -74.0, where the negative longitude lies
        // west of Greenwich.
        openScheduler(true);
        CriterionDetailsActivity details = Robolectric.buildActivity(CriterionDetailsActivity.class, new Intent()
                .putExtra("criterionType", CriterionType.SUNRISE_SUNSET)
                .putExtra("serverLocation", new GeoLocation(40.7, -74.0).serialize())).setup().get();
        EditText offset = details.findViewById(R.id.offset_edit_text);
        View save = details.findViewById(R.id.save_button);
        // An empty offset disables save, and a number such as 15 enables it.
        offset.setText("");
        assertFalse(save.isEnabled());
        offset.setText("15");
        assertTrue(save.isEnabled());
    }

    @Test
    public void deletingARuleRemovesItFromTheServer() throws Exception {
        CriterionRule doomed = rule("Doomed", true);
        hold(doomed);
        hold(rule("Kept", true));
        ScheduleActivity activity = openScheduler(true);
        awaitPulled(activity, 2);

        ListView listView = ruleList(activity).getListView();
        // Builds row 0's view through the adapter: both rules are enabled, so they sort by name
        // and Doomed comes before Kept.
        View item = ruleList(activity).getRuleAdapter().getView(0, null, listView);
        item.findViewById(R.id.delete_rule_image_button).performClick();
        // The delete asks for confirmation first.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Only the doomed id leaves the server; Kept stays both there and in the list.
        await(() -> !server.getRules().containsKey(doomed.getId()));
        assertEquals(1, server.getRules().size());
        assertEquals(List.of("Kept"), shownNames(activity));
    }

    @Test
    public void infoShowsTheServerAndDisconnectForgetsIt() throws Exception {
        ScheduleActivity activity = openScheduler(true);
        awaitPulled(activity, 0);

        shadowOf(activity).clickMenuItem(R.id.action_info);
        // the server's name, and the profile it now holds: this one
        assertTrue(dialogMessage(), dialogMessage().contains("Schedule server stand-in") && dialogMessage().contains("Demo"));

        shadowOf(activity).clickMenuItem(R.id.action_disconnect);
        // Disconnecting clears the stored address to null and the port to -1, and finishes the
        // scheduler.
        assertNull(AppSettings.getEcoPilotServerAddress());
        assertEquals(-1, AppSettings.getEcoPilotServerPort());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void profileVariablesAreDefinedSetAndDeletedOnTheServer() throws Exception {
        ScheduleActivity activity = openScheduler(true);
        awaitPulled(activity, 0);
        shadowOf(activity).clickMenuItem(R.id.action_profile_variables);
        Intent open = shadowOf(activity).getNextStartedActivity();
        ProfileVariablesActivity variables = Robolectric.buildActivity(ProfileVariablesActivity.class, open).setup().get();

        // define: the add screen returns the new variable and its value
        variables.onAddRequested();
        Intent add = shadowOf(variables).getNextStartedActivity();
        // The test doesn't rely on this id: it reads the key the server stored under from the
        // server's variables.
        ProfileVariable away = new ProfileVariable("<placeholder>", "USER", "Away mode", ProfileVariableType.BOOLEAN);
        // Feeds back what the add screen would return: the variable as JSON under r:variable and
        // its value as text under r:value.
        shadowOf(variables).receiveResult(add, Activity.RESULT_OK,
                new Intent().putExtra("r:variable", away.toJsonObject().toString()).putExtra("r:value", "true"));
        await(() -> server.getVariables().size() == 1);
        String id = server.getVariables().keySet().iterator().next();
        assertEquals("true", new JSONObject(server.getVariables().get(id)).getString("value"));
        // Looks up the first fragment's adapter afresh on every call, so each poll sees whatever
        // adapter the fragment holds now.
        ProfilesVariablesList list = () -> ((ProfileVariablesListFragment) variables.getSupportFragmentManager().getFragments().get(0)).getVariableAdapter();
        await(() -> list.get().getCount() == 1);

        // set: the details screen returns the variable with its new value
        variables.onItemSelected(list.get().getItem(0));
        Intent edit = shadowOf(variables).getNextStartedActivity();
        // The same variable comes back with false, which the server is expected to store as the
        // string "false".
        shadowOf(variables).receiveResult(edit, Activity.RESULT_OK, new Intent()
                .putExtra("r:variable", list.get().getItem(0).getVariable().toJsonObject().toString()).putExtra("r:value", "false"));
        await(() -> server.getVariables().get(id).contains("\"value\":\"false\""));

        variables.onDeleteRequested(list.get().getItem(0).getVariable());
        // Deleting empties both the server's variables and the shown list.
        await(() -> server.getVariables().isEmpty() && list.get().getCount() == 0);
    }

    @Test
    public void exportWritesTheRulesFile() throws Exception {
        CriterionRule kept = rule("Kept", true);
        hold(kept);
        ScheduleActivity activity = openScheduler(true);
        awaitPulled(activity, 1);

        shadowOf(activity).clickMenuItem(R.id.action_export_rules);
        // Read straight after the click, with no wait: the alert and the file are expected to be
        // there at once.
        String shown = dialogMessage();
        // Exports are found in the app's files directory by the .a3r ending; exactly one is
        // expected, and its name appears in the alert.
        File[] exported = activity.getFilesDir().listFiles((dir, name) -> name.endsWith(".a3r"));
        assertEquals(1, exported.length);
        assertTrue(shown, shown.contains(exported[0].getName()));
        JSONObject backup = new JSONObject(new String(Files.readAllBytes(exported[0].toPath()), StandardCharsets.UTF_8));
        // The backup names the profile, demo, and lists the seeded rule by its id.
        assertEquals("demo", backup.getString("profileId"));
        assertEquals(kept.getId(), backup.getJSONArray("rules").getJSONObject(0).getString("id"));
    }

    @Test
    public void exportWithoutRulesOnlyToasts() throws Exception {
        ScheduleActivity activity = openScheduler(true);
        awaitPulled(activity, 0);
        shadowOf(activity).clickMenuItem(R.id.action_export_rules);
        // With an empty list, the export ends in the no-rules toast.
        assertEquals(activity.getString(R.string.rule_export_error_toast_no_rules), ShadowToast.getTextOfLatestToast());
    }
}
