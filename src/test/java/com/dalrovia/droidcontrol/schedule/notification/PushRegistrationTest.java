/*
 * Drives push registration and deregistration from the scheduler screen against a local
 * ScheduleServer and SnsEndpoint. setUp writes their free ports into the default shared
 * preferences and installs a package named com.google.android.gms so registration can start. Three
 * failure tests then remove that package, drop the active network or close the SNS endpoint, and
 * expect the "not supported" message with nothing registered. The static helpers poll the main
 * looper and are shared with PushReceiveTest. Call ShadowDialog.reset before each expected dialog
 * so the search only finds new ones.
 */
package com.dalrovia.droidcontrol.schedule.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import com.dalrovia.aycontrol.R;
import com.dalrovia.droidcontrol.AppSettings;
import com.dalrovia.droidcontrol.activity.MainActivity;
import com.dalrovia.droidcontrol.activity.ScheduleActivity;

import devices.ScheduleServer;
import devices.SnsEndpoint;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Push registration and deregistration through the scheduler screen, against loopback stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {

    /**
     * Receives the app's profile and recipient uploads, which the tests count.
     */
    private ScheduleServer server;
    /**
     * Collects the endpoints the app creates; each key is an endpoint ARN.
     */
    private SnsEndpoint sns;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which getPort then reports for the
        // preferences.
        server = new ScheduleServer(0);
        sns = new SnsEndpoint(0);
        // commit writes at once, so the values are in place before any activity reads them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("ecoPilotServerName", "stand-in")
                .putString("ecoPilotServerAddress", "127.0.0.1")
                .putInt("ecoPilotServerPort", server.getPort())
                .putString("snsEndpoint", "http://127.0.0.1:" + sns.getPort())
                .commit();
        // A package info with only this name is enough for the package manager to list it.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);
    }

    @After
    public void tearDown() {
        server.close();
        sns.close();
    }

    @Test
    public void acceptingThePromptRegistersAndDeregisteringRemoves() throws Exception {
        ScheduleActivity schedule = openSchedule();
        AlertDialog prompt = awaitDialog();
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> server.getRecipients().size() == 1);
        assertEquals(1, sns.getEndpoints().size());
        // The only endpoint key is the ARN the app must keep as its token and send as a recipient.
        String arn = sns.getEndpoints().keySet().iterator().next();
        assertEquals(arn, AppSettings.getPushNotificationToken());
        // The recipient text holds the ARN with each "/" written as "\/", so "arn/x" is looked for
        // as "arn\/x".
        assertTrue(server.getRecipients().get(0), server.getRecipients().get(0).contains(arn.replace("/", "\\/")));
        // the chain fetches the info again and the menu item now offers deregistration
        idle(20);
        assertEquals(schedule.getString(R.string.action_deregister_push), menuTitle(schedule));

        // Forgets the first prompt, so awaitDialog returns the deregistration confirmation.
        ShadowDialog.reset();
        shadowOf(schedule).clickMenuItem(R.id.action_register_deregister_push);
        awaitDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> server.getRecipients().isEmpty());
        idle(20);
        assertEquals(schedule.getString(R.string.action_register_push), menuTitle(schedule));
    }

    @Test
    public void decliningThePromptStopsAskingAndRegistersNothing() throws Exception {
        openSchedule();
        awaitDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Declining still uploads the profile, so one profile arrives while the recipient list
        // stays empty.
        await(() -> server.getProfiles().size() == 1);
        assertTrue(server.getRecipients().isEmpty());
        // The decline is remembered by clearing the first-connection flag, which is why the second
        // visit asks nothing.
        assertFalse(AppSettings.isFirstConnection());

        ShadowDialog.reset();
        openSchedule();
        idle(20);
        // A null message matches any alert dialog other than a progress dialog, so any prompt
        // would fail here.
        assertNull("asked again", shownDialog(null));
    }

    @Test
    public void withoutPlayServicesNothingIsRegistered() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("com.google.android.gms");
        assertRegistrationFails();
    }

    @Test
    public void gcmFailureRegistersNothing() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the GCM step fails before SNS is reached.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertRegistrationFails();
    }

    @Test
    public void snsFailureRegistersNothing() throws Exception {
        // Closing the endpoint makes the SNS step fail after GCM succeeds.
        sns.close();
        assertRegistrationFails();
    }

    /** The scheduler reports that notifications are not available and registers nothing anywhere. */
    private void assertRegistrationFails() throws Exception {
        ScheduleActivity schedule = openSchedule();
        String message = schedule.getString(R.string.error_message_notifications_not_supported);
        // The message comes from the app's own string resource, so a changed wording still
        // matches.
        await(() -> shownDialog(message) != null);
        assertTrue(server.getRecipients().isEmpty());
        assertTrue(sns.getEndpoints().isEmpty());
        assertNull(AppSettings.getPushNotificationToken());
        // After a failure the menu must still offer registration.
        assertEquals(schedule.getString(R.string.action_register_push), menuTitle(schedule));
    }

    // ---- driving the app ----

    /** MainActivity up to the room list, then its schedule menu item. */
    static ScheduleActivity openSchedule() throws Exception {
        Activity activity = start(new Intent(Intent.ACTION_MAIN), "RoomListActivity");
        shadowOf(activity).clickMenuItem(R.id.menu_item_schedule);
        // Clicking the schedule item only records the intent, so the activity is built from it by
        // hand.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull("schedule not started", next);
        return Robolectric.buildActivity(ScheduleActivity.class, next).setup().get();
    }

    /** Starts MainActivity with the intent and follows the activities started until the named one is up. */
    static Activity start(Intent intent, String screen) throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // At most 100 steps of one idle round each, about 10 s of looper time; only intents naming
        // a component are followed.
        for (int step = 0; step < 100 && !activity.getClass().getSimpleName().equals(screen); step++) {
            idle(1);
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            }
        }
        // Fails when the named screen was not reached within the step limit.
        assertEquals(screen, activity.getClass().getSimpleName());
        return activity;
    }

    static void idle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            // Advances the looper clock by 100 ms; the real sleep lets background threads, such as
            // network calls, make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 300 rounds; the condition is checked once more after the loop so a timeout fails
        // with "timed out".
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            idle(1);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Waits for a question or message dialog (not the progress dialog) shown since the last reset. */
    static AlertDialog awaitDialog() throws InterruptedException {
        await(() -> shownDialog(null) != null);
        AlertDialog dialog = shownDialog(null);
        // Resetting after taking the dialog makes the next awaitDialog wait for a newer one.
        ShadowDialog.reset();
        return dialog;
    }

    /** A showing dialog other than the progress dialog, with the given message unless that is null. */
    static AlertDialog shownDialog(String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // ProgressDialog extends AlertDialog, so it is excluded by name; String.valueOf turns
            // the CharSequence message into a comparable string.
            if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()
                    && (message == null || message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage())))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    static String menuTitle(Activity activity) {
        // The item's title changes between the register and deregister strings, which the tests
        // compare.
        return String.valueOf(shadowOf(activity).getOptionsMenu().findItem(R.id.action_register_deregister_push).getTitle());
    }
}
