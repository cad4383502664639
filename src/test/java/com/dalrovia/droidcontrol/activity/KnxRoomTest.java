/*
 * Drives real KNX traffic between the app and a KnxGateway on a loopback port. bundle rewrites the
 * demo profile's JSON (id, port, an optional PIN and an extra scene button) and zips it. openApp
 * imports and activates that bundle and steps from MainActivity to the room list, and each test
 * then taps rooms, widgets and dialogs. The test then polls the gateway for bytes written to group
 * addresses, or polls the views for values read back. Robolectric only queues started activities,
 * so follow builds each queued intent into a live activity. Because profile state is static,
 * tearDown deactivates and deletes the imported profile after every test and closes the gateway
 * when one was made.
 */
package com.dalrovia.droidcontrol.activity;

import static com.dalrovia.droidcontrol.settings.AppDriver.findText;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.dalrovia.aycontrol.R;
import com.dalrovia.droidcontrol.ProfileImportResult;
import com.dalrovia.droidcontrol.ProfileManager;
import com.dalrovia.droidcontrol.proto.Realm;
import com.dalrovia.droidcontrol.proto.RealmManager;
import com.dalrovia.droidcontrol.resources.ProfileUri;
import com.dalrovia.droidcontrol.widget.ScreenPager;
import com.dalrovia.droidcontrol.widget.ScreenPagerHandle;
import com.dalrovia.droidcontrol.widget.SliderWidget;
import com.dalrovia.droidcontrol.widget.ToggleSwitch;

import devices.KnxGateway;

import java.io.File;
import java.io.FileOutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A room of the demo profile, imported as a bundle whose KNX connection names the gateway stand-in
 * on a free loopback port, opened from the app's start and driven through its widgets.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class KnxRoomTest {

    /**
     * Set by each test that starts a gateway and left null by the tests that point the profile at
     * a port with nothing listening; the reconnect test sets it halfway through.
     */
    private KnxGateway gateway;

    @After
    public void tearDown() {
        // The active profile, its realm and the loaded bundles are static: drop them before the
        // next test's app imports its own bundle.
        ProfileUri profile = ProfileManager.getActiveProfileUri();
        // Fetched before the deactivation and deletion below, so it is the realm of this test's
        // profile that gets destroyed.
        Realm realm = ProfileManager.getRealm(profile);
        ProfileManager.setKeepActive(false);
        ProfileManager.deactivate();
        RealmManager.destroyRealm(realm);
        ProfileManager.deleteProfile(profile);
        // Null for withNoGatewayTheErrorBannerShows, which never makes a gateway.
        if (gateway != null) {
            gateway.close();
        }
    }

    @Test
    public void togglingTheSwitchWritesItsGroupAddress() throws Exception {
        // Made with 0 and then asked for getPort, whose value bundle writes into the profile's KNX
        // port.
        gateway = new KnxGateway(0);
        Activity room = openKitchen(bundle(gateway.getPort(), null));
        find(room.getWindow().getDecorView(), ToggleSwitch.class).performClick();
        // The write goes out over the tunnel on another thread, so the test polls instead of
        // asserting at once.
        waitFor(() -> gateway.getValue("1/0/1") != null);
        // One click sets the switch, which the gateway holds as the single byte 1.
        assertArrayEquals(new byte[] {1}, gateway.getValue("1/0/1"));
    }

    @Test
    public void movingTheSliderWritesItsGroupAddress() throws Exception {
        gateway = new KnxGateway(0);
        Activity room = openKitchen(bundle(gateway.getPort(), null));
        SliderWidget slider = find(room.getWindow().getDecorView(), SliderWidget.class);
        long t = SystemClock.uptimeMillis();
        // Touching at x = getWidth(), the slider's right edge, gives full scale.
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, slider.getWidth(), 5, 0));
        // The ACTION_UP 50 ms later at the same point ends the gesture, and that gesture causes
        // the write.
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, slider.getWidth(), 5, 0));
        waitFor(() -> gateway.getValue("1/1/1") != null);
        // Full scale: "ctrl:slider 255 *" as an 8-bit unsigned value.
        assertArrayEquals(new byte[] {0, (byte) 0xFF}, gateway.getValue("1/1/1"));
        // In dpad mode a step to the left writes the lower value.
        slider.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        // A single left step only has to take the value byte below 0xFF; the size of the step is
        // not checked.
        slider.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        // Index 1 is the value byte; index 0 is the leading 0 seen in the full-scale check.
        waitFor(() -> gateway.getValue("1/1/1")[1] != (byte) 0xFF);
    }

    @Test
    public void theSceneButtonRecordsTheSwitchAndReplaysIt() throws Exception {
        gateway = new KnxGateway(0);
        Activity list = openApp(bundle(gateway.getPort(), null));
        // Drains what the list started by itself (the intro on a first start), so the queue holds
        // only what the tap starts.
        startedRoom(list);
        Activity room = follow(tapRoom(list, "Living room"));
        ToggleSwitch toggle = find(room.getWindow().getDecorView(), ToggleSwitch.class);
        toggle.performClick();
        // Waiting for the first write makes sure the switch is on before the scene records it.
        waitFor(() -> gateway.getValue("1/0/2") != null);
        View scene = findText(room.getWindow().getDecorView(), "Living room scene");
        scene.performLongClick();
        // Lets the long press's dialog show before ShadowAlertDialog is asked for it.
        idle();
        // The positive button confirms the recording while the switch is on.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        toggle.performClick();
        // The switch goes off again and 0 is written, so the replay below has a change to make.
        waitFor(() -> gateway.getValue("1/0/2")[0] == 0);
        scene.performClick();
        // The replay must both write 1 to the gateway and turn the switch on screen back on.
        waitFor(() -> gateway.getValue("1/0/2")[0] == 1 && toggle.isChecked());
    }

    @Test
    public void valuesTheGatewayHoldsShowAfterTheStartupRead() throws Exception {
        gateway = new KnxGateway(0);
        // Values stored before the app opens are what the room's startup read must fetch.
        gateway.setValue("1/0/1", new byte[] {1});
        gateway.setValue("1/1/1", new byte[] {0, (byte) 0x80});
        Activity room = openKitchen(bundle(gateway.getPort(), null));
        ToggleSwitch toggle = find(room.getWindow().getDecorView(), ToggleSwitch.class);
        SliderWidget slider = find(room.getWindow().getDecorView(), SliderWidget.class);
        // 0x80 is 128, and 128 / 255 ≈ 0.502, just above the 0.5 in this wait.
        waitFor(() -> toggle.isChecked() && slider.getSliderPosition() > 0.5f);
        assertEquals(128 / 255f, slider.getSliderPosition(), 0.001f);
    }

    @Test
    public void withNoGatewayTheErrorBannerShows() throws Exception {
        // freePort leaves the port unbound, so nothing answers the tunnel's connect request.
        Activity list = openApp(bundle(freePort(), null));
        startedRoom(list);
        // Built by hand rather than with follow, so that the controller is kept for the pause,
        // stop and destroy below.
        ActivityController<RoomDetailsActivity> kitchen = Robolectric.buildActivity(RoomDetailsActivity.class,
                tapRoom(list, "Kitchen")).setup();
        View banner = kitchen.get().findViewById(R.id.connection_error);
        // The tunnel gives up on its connect request after 10 seconds.
        waitFor(15000, () -> banner.getVisibility() == View.VISIBLE);
        // The banner's first child is the text view holding the message.
        assertEquals(kitchen.get().getString(R.string.connection_error),
                ((TextView) ((ViewGroup) banner).getChildAt(0)).getText().toString());

        // Back to the list and into the next room: the connection is still down, and its banner says so.
        kitchen.get().finish();
        // finish followed by the lifecycle down to destroy is how the test leaves the room for the
        // list.
        kitchen.pause().stop().destroy();
        Activity living = follow(tapRoom(list, "Living room"));
        // Checked right after follow's short idle, without the 15 s wait, so the down state must
        // carry over from the kitchen rather than be found again.
        assertEquals(View.VISIBLE, living.findViewById(R.id.connection_error).getVisibility());
    }

    @Test
    public void whenTheGatewayComesUpTheRoomReconnectsAndLeavingItDisconnects() throws Exception {
        // The port is picked now and the gateway only starts on it later, so the profile already
        // names the address the gateway comes up on.
        int port = freePort();
        Activity list = openApp(bundle(port, null));
        startedRoom(list);
        Intent room = tapRoom(list, "Kitchen");
        // The list pauses before the room resumes, as on Android.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(list);
        // Kept as a controller so the room can later be paused and stopped without being finished.
        ActivityController<RoomDetailsActivity> kitchen = Robolectric.buildActivity(RoomDetailsActivity.class, room).setup();
        View banner = kitchen.get().findViewById(R.id.connection_error);
        waitFor(15000, () -> banner.getVisibility() == View.VISIBLE);

        // The pending startup reads retry the connect (each try waits up to 10 s) and the realm's
        // reconnect thread tries every 20 s: the first to reach the gateway brings the room back.
        gateway = new KnxGateway(port);
        // 35 s covers a 10 s connect try plus the 20 s reconnect period, with 5 s to spare.
        waitFor(35000, () -> banner.getVisibility() == View.GONE);
        find(kitchen.get().getWindow().getDecorView(), ToggleSwitch.class).performClick();
        waitFor(() -> gateway.getValue("1/0/1") != null);

        // Leaving the room for another app (paused, not finished) deactivates the profile: the tunnel
        // sends its DISCONNECT_REQUEST.
        kitchen.pause().stop();
        // The gateway counts the disconnect requests it receives, and exactly one is expected from
        // the stop.
        waitFor(() -> gateway.getDisconnects() == 1);
    }

    @Test
    public void tappingARoomWithAPinOpensItOnlyWithTheRightPin() throws Exception {
        gateway = new KnxGateway(0);
        Activity list = openApp(bundle(gateway.getPort(), "1234"));
        startedRoom(list);
        // With the wrong PIN no room screen is started, so the helper returns null.
        assertNull(tapRoomAndEnterPin(list, "Living room", "0000"));
        Activity room = follow(tapRoomAndEnterPin(list, "Living room", "1234"));
        assertEquals("Living room", room.getTitle().toString());
        assertNotNull(find(room.getWindow().getDecorView(), ToggleSwitch.class));
    }

    private static Intent tapRoomAndEnterPin(Activity list, String room, String pin) throws Exception {
        // A room with a PIN starts nothing when tapped; the PIN dialog opens instead.
        assertNull(tapRoom(list, room));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.registrationCode)).setText(pin);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Null when the PIN was refused, otherwise the room's intent.
        return startedRoom(list);
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp-mdpi")
    public void onATabletTheRoomOpensBesideTheList() throws Exception {
        gateway = new KnxGateway(0);
        Activity list = openApp(bundle(gateway.getPort(), null));
        // On the wide screen no room activity starts; the room's controls appear in the list's own
        // window, where the light is looked up next.
        assertNull(tapRoom(list, "Living room"));
        View living = findText(list.getWindow().getDecorView(), "Living room light");
        living.performClick();
        waitFor(() -> gateway.getValue("1/0/2") != null);
    }

    @Test
    public void aVerticalFlingOpensTheNextRoom() throws Exception {
        gateway = new KnxGateway(0);
        Activity kitchen = openKitchen(bundle(gateway.getPort(), null));
        // An upward fling on the page handle: the room list opens the next room.
        View handle = find(kitchen.getWindow().getDecorView(), ScreenPagerHandle.class);
        long t = SystemClock.uptimeMillis();
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The finger goes 200 px up every 20 ms, ending 400 px above where it went down.
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 10, -190, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 10, -390, 0));
        // The next-room intent is taken from the application's queue of started activities and
        // opened as the room list.
        Activity list = follow(shadowOf(kitchen.getApplication()).getNextStartedActivity());
        // The list then starts the room after the kitchen, which is the living room.
        assertEquals("Living room", follow(startedRoom(list)).getTitle().toString());
    }

    @Test
    public void eachPageOfARoomHasTheSpacingBelowItOnce() throws Exception {
        gateway = new KnxGateway(0);
        File bundle = bundle(gateway.getPort(), null);
        String json;
        try (ZipFile zip = new ZipFile(bundle)) {
            // The entry is read in full before the bundle is rewritten below, because that rewrite
            // overwrites the same file.
            json = new String(zip.getInputStream(zip.getEntry("profile.a3p")).readAllBytes(), StandardCharsets.UTF_8);
        }
        // The kitchen's portrait layout gets a second page with the switch.
        json = json.replaceFirst("\"pages\": \\[", "\"pages\": [{\"id\": \"kitchen-second\", \"name\": \"Kitchen\", \"component\":"
                + " {\"type\": \"grid\", \"params\": {\"name\": \"Kitchen\", \"rows\": 1, \"columns\": 1}, \"components\": [{\"component\":"
                + " {\"type\": \"control\", \"controlId\": \"kitchen-switch\"}, \"extent\": {\"row\": 0, \"col\": 0}}]}},");
        // FileOutputStream truncates the file, so the new zip holds only profile.a3p, as the
        // bundle did before.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(bundle))) {
            zip.putNextEntry(new ZipEntry("profile.a3p"));
            // Group 1 keeps the kitchen's portrait page id and group 2 the whitespace and closing
            // bracket, so the new page id is appended last in that list.
            zip.write(json.replaceFirst("(\"kitchen-handset_16_9-portrait\")(\\s*\\])", "$1, \"kitchen-second\"$2")
                    .getBytes(StandardCharsets.UTF_8));
        }
        Activity kitchen = openKitchen(bundle);
        ScreenPager pager = find(kitchen.getWindow().getDecorView(), ScreenPager.class);
        int spacing = kitchen.getResources().getDimensionPixelSize(R.dimen.padding_medium);
        // The original portrait page plus the added one.
        assertEquals(2, pager.getChildCount());
        for (int page = 0; page < 2; page++) {
            // Whatever the split, the pager's and each page's bottom padding must add up to
            // padding_medium just once: if the pager carries all of it, each page must carry 0.
            assertEquals(spacing, pager.getPaddingBottom() + pager.getChildAt(page).getPaddingBottom());
        }
    }

    /**
     * The demo profile as an imported (not built-in) bundle whose KNX connection names the port,
     * with a scene button in the living room, and a PIN on it when one is given.
     */
    static File bundle(int port, String livingRoomPin) throws Exception {
        String json = new String(Files.readAllBytes(Paths.get("src/main/demoprofiles/demo/profile.a3p")),
                StandardCharsets.UTF_8);
        // The new id keeps the import apart from the built-in demo profile; only the first id is
        // changed, but every port 3671 is.
        json = json.replaceFirst("\"id\": \"demo\"", "\"id\": \"knxtest\"")
                .replace("\"port\": 3671", "\"port\": " + port);
        if (livingRoomPin != null) {
            // The PIN goes in right after the living room's id; if that text is not found, the
            // JSON stays as it was and the room gets no PIN.
            json = json.replace("\"id\": \"living\",", "\"id\": \"living\", \"pin\": \"" + livingRoomPin + "\",");
        }
        // A scene button below the living room's switch and slider (the phone's portrait page).
        json = json.replaceFirst("\"controls\": \\[", "\"controls\": [{\"type\": \"scene button\", \"id\": \"living-scene\","
                + " \"label\": {\"en\": \"Living room scene\"}},");
        // The replacements below start at the living room's portrait page, so they change that
        // page's grid and not an earlier one.
        int page = json.indexOf("\"id\": \"living-handset_16_9-portrait\"");
        // Rows go from 2 to 3, and the scene button fills row 2, the new third row.
        json = json.substring(0, page) + json.substring(page).replaceFirst("\"rows\": 2,", "\"rows\": 3,")
                .replaceFirst("\"components\": \\[", "\"components\": [{\"component\": {\"type\": \"control\","
                        + " \"controlId\": \"living-scene\"}, \"extent\": {\"row\": 2, \"col\": 0}},");
        // deleteOnExit removes the temporary bundle when the JVM ends.
        File file = File.createTempFile("knxtest", ".a3z");
        file.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("profile.a3p"));
            zip.write(json.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    /** Imports and activates the bundle, then follows the app from its start to the room list. */
    static Activity openApp(File bundle) throws Exception {
        ProfileImportResult result = ProfileManager.importFile(bundle);
        // Nothing after this makes sense on a failed import, so the test stops here.
        assertTrue(result.isSuccess());
        ProfileManager.setActiveProfileUri(result.getProfileUri());
        Activity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // Up to 100 steps, each running the main looper and opening at most one started activity;
        // if the list never comes, the current activity is returned as it is.
        for (int step = 0; step < 100 && !(activity instanceof RoomListActivity); step++) {
            idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                activity = follow(next);
            }
        }
        return activity;
    }

    /** Opens the app on the bundle and taps the kitchen in the room list. */
    static Activity openKitchen(File bundle) throws Exception {
        Activity list = openApp(bundle);
        startedRoom(list);
        return follow(tapRoom(list, "Kitchen"));
    }

    private static Intent tapRoom(Activity list, String room) throws Exception {
        View row = findText(list.getWindow().getDecorView(), room);
        // findText returns the text view itself; the climb reaches the nearest ancestor with a
        // click listener, which is the row that handles the tap.
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        idle();
        // Null when the tap started no room, as with a PIN room or a room shown beside the list.
        return startedRoom(list);
    }

    /** The room screen the activity started last, skipping others (the intro on a first start). */
    static Intent startedRoom(Activity activity) {
        Intent room = null;
        // Robolectric hands the started activities back newest first.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            // Keeping only the first match keeps the newest room; the loop still drains the rest,
            // so later calls start from an empty queue.
            if (room == null && next.getComponent().getClassName().equals(RoomDetailsActivity.class.getName())) {
                room = next;
            }
        }
        return room;
    }

    static Activity follow(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start and resume until it is visible; idle then
        // runs what it posted.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    static void idle() throws InterruptedException {
        // Moves Robolectric's main-looper clock 100 ms ahead, running the tasks due by then; the
        // real 20 ms sleep gives the network threads time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Thread.sleep(20);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Default wait of 12 s, above the 10 s a connect request may take.
        waitFor(12000, condition);
    }

    static void waitFor(long millis, BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each idle, so one that already holds returns at once;
        // the deadline is on the real clock, and the final assertTrue reports a timeout.
        for (long end = System.currentTimeMillis() + millis; !condition.getAsBoolean()
                && System.currentTimeMillis() < end; ) {
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    static int freePort() throws Exception {
        // Binding port 0 on loopback makes the system pick a free UDP port; the socket closes on
        // return, leaving the port free but unclaimed.
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /**
     * Depth first, children in order, returning the first match and null when none is found.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

}
