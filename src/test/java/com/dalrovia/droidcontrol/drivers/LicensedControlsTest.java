/*
 * Exercises the licence-gated controls end to end. setUp uses reflection to clear the static state
 * that ProfileManager and IncomingSipCallReceiver carry over between tests, grants the SIP and
 * audio permissions, and calls TestLicence.grant; tearDown deactivates, revokes and closes the
 * devices. openRoom has AppDriver.testBundle write a bundle with the given find/replace pairs,
 * opens it with an ACTION_VIEW intent to MainActivity, confirms the import dialog, and follows the
 * started activities to RoomDetailsActivity. The tests then poll with waitFor, checking either
 * what the device recorded or the widgets' labels and pixels.
 */
package com.dalrovia.droidcontrol.drivers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.net.sip.SipManager;
import android.net.sip.SipProfile;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalrovia.aycontrol.R;
import com.dalrovia.droidcontrol.ProfileManager;
import com.dalrovia.droidcontrol.activity.MainActivity;
import com.dalrovia.droidcontrol.activity.RoomDetailsActivity;
import com.dalrovia.droidcontrol.license.TestLicence;
import com.dalrovia.droidcontrol.settings.AppDriver;
import com.dalrovia.droidcontrol.sip.IncomingSipCallReceiver;
import com.dalrovia.droidcontrol.widget.GridLayout;
import com.dalrovia.droidcontrol.widget.PhoneButton;
import com.dalrovia.droidcontrol.widget.ToggleSwitch;
import com.dalrovia.droidcontrol.widget.WebcamWidget;

import devices.JsPeer;
import devices.KnxGateway;
import devices.SonosPlayer;
import devices.Webcam;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * What the BASIC edition refuses (Sonos, JavaScript driver, webcam beside them, SIP intercom, RGB),
 * behind the licence check: test code hands the app a licence, then each bundle of
 * src/test/resources/profiles is opened as a user opens it (VIEW intent, import prompt yes), with its
 * connections pointed at the stand-ins on free loopback ports, and its room is driven.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LicensedControlsTest {

    /**
     * Every device made through device() is collected here and closed in tearDown, so a failed
     * test still frees its port.
     */
    private final List<AutoCloseable> devices = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // ProfileManager caches its bundles in static fields, which outlive an earlier test's app
        // and still point at that app's data directory.
        ProfileManager.deactivate();
        // The static map is reached by reflection and emptied so that this test's app loads its
        // bundles anew.
        Field bundles = ProfileManager.class.getDeclaredField("bundles");
        bundles.setAccessible(true);
        ((Map<?, ?>) bundles.get(null)).clear();
        // So is the SIP receiver's registration, which this test's app must make anew.
        Field receiver = IncomingSipCallReceiver.class.getDeclaredField("instance");
        receiver.setAccessible(true);
        // Nulled so that this test's app registers the receiver again.
        receiver.set(null, null);
        // Granted up front so the SIP tests never stop at a permission check.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_SIP,
                Manifest.permission.RECORD_AUDIO);
        TestLicence.grant();
    }

    @After
    public void tearDown() throws Exception {
        ProfileManager.deactivate();
        TestLicence.revoke();
        // The devices are closed after the profile is deactivated and the licence revoked.
        for (AutoCloseable device : devices) {
            device.close();
        }
    }

    private <T extends AutoCloseable> T device(T device) {
        devices.add(device);
        return device;
    }

    @Test
    public void mediaButtonsDriveTheSonosPlayer() throws Exception {
        SonosPlayer sonos = device(new SonosPlayer(0));
        // The bundle's Sonos port is replaced with the player's, and the room's first GridLayout
        // holds the media buttons.
        ViewGroup controls = find(openRoom("sonos", "\"port\": 1400", "\"port\": " + sonos.getPort()).get()
                .getWindow().getDecorView(), GridLayout.class).get(0);
        // Actions the player recorded before the clicks, such as those from the room opening, are
        // skipped by counting from here.
        int from = sonos.getActions().size();
        // buttons[i] is the child clicked at step i and ends[i] is how many expected actions must
        // have arrived by then: the fourth click, on child 5, adds GetGroupMute and SetMute 1 to
        // reach 5, and the fifth, on child 5 again, unmutes to reach 7.
        int[] buttons = {0, 4, 7, 5, 5};
        List<String> expected = Arrays.asList("Play", "Next", "SetRelativeGroupVolume Adjustment=5",
                "GetGroupMute", "SetMute DesiredMute=1", "GetGroupMute", "SetMute DesiredMute=0");
        int[] ends = {1, 2, 3, 5, 7};
        for (int i = 0; i < buttons.length; i++) {
            controls.getChildAt(buttons[i]).performClick();
            List<String> sent = expected.subList(0, ends[i]);
            // sent is a new local on each pass, so the lambda sees the prefix for this step.
            waitFor(() -> sonos.getActions().subList(from, sonos.getActions().size()).equals(sent));
        }
        // After Play then Next, the player must still report PLAYING.
        assertEquals("PLAYING", sonos.getTransportState());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void rgbPresetWritesItsColourToTheGateway() throws Exception {
        // The NATIVE graphics mode on this test makes view.draw paint real pixels, which topPixel
        // reads below.
        KnxGateway gateway = device(new KnxGateway(0));
        Activity room = openRoom("rgb", "\"port\": 3671", "\"port\": " + gateway.getPort()).get();
        View preset = room.findViewById(R.id.widget_rgb_control_color_preset_2);
        preset.performClick();
        // Waits for 1/2/3 only; the lines below then read all three addresses.
        waitFor(() -> gateway.getValue("1/2/3") != null);
        // The preset's 0xCC3333 as three 8-bit channels.
        assertArrayEquals(new byte[] {0, (byte) 0xCC}, gateway.getValue("1/2/1"));
        assertArrayEquals(new byte[] {0, 0x33}, gateway.getValue("1/2/2"));
        assertArrayEquals(new byte[] {0, 0x33}, gateway.getValue("1/2/3"));
        // The preset and the indicator show that very colour, the indicator's hex on one line.
        shadowOf(Looper.getMainLooper()).idle();
        TextView indicator = room.findViewById(R.id.widget_rgb_control_color_indicator);
        // 0xFFCC3333 is the preset's colour with full alpha; as a Java int it is negative, but it
        // equals the ARGB value getPixel returns.
        assertEquals(0xFFCC3333, topPixel(preset));
        assertEquals(0xFFCC3333, topPixel(indicator));
        assertEquals("#CC3333", indicator.getText().toString());
        // The hex text must fit the indicator without wrapping.
        assertEquals(1, indicator.getLineCount());
    }

    /** The colour the view draws a few pixels below the middle of its top edge. */
    private static int topPixel(View view) {
        // A bitmap the size of the view; draw paints the view at its origin.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // x is half the width and y is 8 px down from the top edge.
        return bitmap.getPixel(view.getWidth() / 2, 8);
    }

    @Test
    public void jsDriverWritesToItsPeerAndShowsWhatThePeerPushes() throws Exception {
        JsPeer peer = device(new JsPeer(0));
        // The quoted "9100" in the bundle becomes the peer's port.
        Activity room = openRoom("drivers", "\"9100\"", "\"" + peer.getPort() + "\"").get();
        ToggleSwitch power = find(room.getWindow().getDecorView(), ToggleSwitch.class).get(0);
        power.performClick();
        waitFor(() -> "1".equals(peer.getValue("power")));

        // The peer pushes a new level on its own, and the value display must follow it.
        peer.set("level", "42");
        TextView level = room.findViewById(R.id.widget_value_display);
        waitFor(() -> level.getText().toString().equals("42"));
    }

    @Test
    public void webcamWidgetDrawsDecodedFrames() throws Exception {
        Webcam webcam = device(new Webcam(0));
        Activity room = openRoom("drivers", "127.0.0.1:8090", "127.0.0.1:" + webcam.getPort()).get();
        WebcamWidget widget = find(room.getWindow().getDecorView(), WebcamWidget.class).get(0);
        List<String> frames = new ArrayList<>();
        // Records only the size of each bitmap drawn through this overload; the list is guarded by
        // its own lock because the widget may draw on another thread while waitFor reads it.
        SurfaceHolder holder = surface(new Canvas() {
            @Override
            public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
                synchronized (frames) {
                    frames.add(bitmap.getWidth() + "x" + bitmap.getHeight());
                }
            }
        });
        // Robolectric's fake holder keeps the widget's callbacks, and the test plays the platform
        // by calling created and then changed with a 320x240 surface.
        for (SurfaceHolder.Callback callback : shadowOf(widget).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, 320, 240);
        }
        waitFor(() -> {
            synchronized (frames) {
                return frames.size() >= 2;
            }
        });
        for (SurfaceHolder.Callback callback : shadowOf(widget).getFakeSurfaceHolder().getCallbacks()) {
            // Tells the widget the surface is gone before the assertions, matching the
            // surfaceCreated call above.
            callback.surfaceDestroyed(holder);
        }
        // The first frame has the webcam's own size, not the 320x240 surface, because the canvas
        // records the decoded bitmap before any scaling.
        assertEquals(Webcam.WIDTH + "x" + Webcam.HEIGHT, frames.get(0));
        assertTrue(webcam.getRequestCount() >= 1);
    }

    @Test
    public void sipButtonGoesThroughTheCallStates() throws Exception {
        // The drivers bundle is opened without replacements, since the SIP calls need no device
        // port.
        Activity room = openRoom("drivers").get();
        PhoneButton button = find(room.getWindow().getDecorView(), PhoneButton.class).get(0);
        assertEquals(room.getString(R.string.phone_button_call), label(button));
        button.performClick();
        waitFor(() -> label(button).equals(room.getString(R.string.phone_button_calling)));
        waitFor(() -> label(button).equals(room.getString(R.string.phone_button_call_established)));
        button.performClick();
        // A second click ends the call and the label goes back to the call text.
        waitFor(() -> label(button).equals(room.getString(R.string.phone_button_call)));
    }

    @Test
    public void aCallToTheOpenRoomShowsAcceptAndDeclineThere() throws Exception {
        Activity room = openRoom("drivers").get();
        List<PhoneButton> buttons = find(room.getWindow().getDecorView(), PhoneButton.class);
        assertEquals(room.getString(R.string.phone_button_call), label(buttons.get(0)));
        ring();
        assertAcceptAndDecline(buttons);
        // The first button, now labelled accept, answers the call.
        buttons.get(0).performClick();
        waitFor(() -> label(buttons.get(0)).equals(room.getString(R.string.phone_button_call_established)));
    }

    @Test
    public void aCallWhileTheRoomListIsUpBringsTheRoom() throws Exception {
        ActivityController<? extends Activity> room = openRoom("drivers");
        // Back to the room list.
        room.get().finish();
        room.pause().stop().destroy();
        // The activities started so far are dropped: the next one is the call's.
        while (shadowOf(room.get()).getNextStartedActivity() != null) {
            continue;
        }
        ring();
        // The call's start is read from the application, since no room activity is open.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
        // follow walks from MainActivity on to the room that shows the call.
        Activity brought = follow(Robolectric.buildActivity(MainActivity.class, start).setup()).get();
        assertAcceptAndDecline(find(brought.getWindow().getDecorView(), PhoneButton.class));
    }

    /** The door station calls the intercom's local account through the platform's SIP service. */
    private static void ring() throws Exception {
        SipProfile door = new SipProfile.Builder("door", "127.0.0.1").build();
        assertTrue(SipManager.deliverIncomingCall(RuntimeEnvironment.getApplication(), "sip:app@127.0.0.1", door));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertAcceptAndDecline(List<PhoneButton> buttons) {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(context.getString(R.string.phone_button_ringing_accept), label(buttons.get(0)));
        // The second button must be shown while the call rings.
        assertEquals(View.VISIBLE, buttons.get(1).getVisibility());
        assertEquals(context.getString(R.string.phone_button_ringing_decline), label(buttons.get(1)));
    }

    /** Opens the bundle as a user does and follows the app to the room screen. */
    private ActivityController<? extends Activity> openRoom(String bundle, String... replacements) throws Exception {
        // The bundle is written into the app's cache directory.
        File file = AppDriver.testBundle(RuntimeEnvironment.getApplication().getCacheDir(), bundle, replacements);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup();
        // The ACTION_VIEW start asks whether to import, and the positive button answers yes.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return follow(controller);
    }

    /** Follows the activities started from the given one to the room screen. */
    private static ActivityController<? extends Activity> follow(ActivityController<? extends Activity> controller) throws Exception {
        Activity activity = controller.get();
        // Up to 100 steps of 100 ms of looper time each; intro intents and intents without a
        // component are passed over.
        for (int step = 0; step < 100 && !(activity instanceof RoomDetailsActivity); step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null && !next.getComponent().getClassName().endsWith("IntroActivity")) {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                controller = Robolectric.buildActivity(type, next).setup();
                activity = controller.get();
            }
        }
        assertTrue("room screen opened", activity instanceof RoomDetailsActivity);
        // Runs the room's posted work before the tests read its views.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 100 tries, each with 50 ms of looper time and a real 50 ms sleep, which gives at
        // least 5 s of wall time before the final check fails.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue("condition not reached in time", condition.call());
    }

    private static String label(PhoneButton button) {
        // The label is the button's second child.
        return ((TextView) button.getChildAt(1)).getText().toString();
    }

    /**
     * Collects every match depth first, so get(0) is the first in tree order.
     */
    private static <T extends View> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }

    /** The surface the platform hands the widget, drawing onto the given canvas. */
    private static SurfaceHolder surface(Canvas canvas) {
        // Only lockCanvas and getSurfaceFrame do anything here: every lock returns the recording
        // canvas, and the frame reports 320x240, matching surfaceChanged; getSurface returns null.
        return new SurfaceHolder() {
            @Override public void addCallback(Callback callback) { }
            @Override public void removeCallback(Callback callback) { }
            @Override public boolean isCreating() { return false; }
            @Override public void setType(int type) { }
            @Override public void setFixedSize(int width, int height) { }
            @Override public void setSizeFromLayout() { }
            @Override public void setFormat(int format) { }
            @Override public void setKeepScreenOn(boolean screenOn) { }
            @Override public Canvas lockCanvas() { return canvas; }
            @Override public Canvas lockCanvas(Rect dirty) { return canvas; }
            @Override public void unlockCanvasAndPost(Canvas c) { }
            @Override public Rect getSurfaceFrame() { return new Rect(0, 0, 320, 240); }
            @Override public Surface getSurface() { return null; }
        };
    }
}
