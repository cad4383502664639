package com.dalrovia.droidcontrol.drivers;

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
import com.dalrovia.droidcontrol.widget.PhoneButton;
import com.dalrovia.droidcontrol.widget.ToggleSwitch;
import com.dalrovia.droidcontrol.widget.WebcamWidget;

import devices.JsPeer;
import devices.Webcam;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The built-in "demo-drivers" profile's room (JavaScript driver, webcam, SIP intercom), opened as
 * the app opens it, against the stand-ins on free loopback ports. The shipped bundle names fixed
 * ports; the test re-imports it with the stand-ins' ports through the app's VIEW intent (same
 * built-in profile id, so the licence checks treat it as the built-in profile they skip).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DriversRoomTest {

    private JsPeer peer;
    private Webcam webcam;

    @Before
    public void setUp() throws Exception {
        // ProfileManager caches its bundles in static fields, which outlive an earlier test's app
        // and still point at that app's data directory.
        ProfileManager.deactivate();
        Field bundles = ProfileManager.class.getDeclaredField("bundles");
        bundles.setAccessible(true);
        ((Map<?, ?>) bundles.get(null)).clear();
        peer = new JsPeer(0);
        webcam = new Webcam(0);
    }

    @After
    public void tearDown() throws Exception {
        ProfileManager.deactivate();
        peer.close();
        webcam.close();
    }

    @Test
    public void jsDriverWritesToItsPeerAndShowsWhatThePeerPushes() throws Exception {
        Activity room = openDriversRoom().get();
        ToggleSwitch power = find(room.getWindow().getDecorView(), ToggleSwitch.class).get(0);
        power.performClick();
        waitFor(() -> "1".equals(peer.getValue("power")));

        peer.set("level", "42");
        TextView level = room.findViewById(R.id.widget_value_display);
        waitFor(() -> level.getText().toString().equals("42"));
    }

    @Test
    public void webcamWidgetDrawsDecodedFrames() throws Exception {
        Activity room = openDriversRoom().get();
        WebcamWidget widget = find(room.getWindow().getDecorView(), WebcamWidget.class).get(0);
        List<String> frames = new ArrayList<>();
        SurfaceHolder holder = surface(new Canvas() {
            @Override
            public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
                synchronized (frames) {
                    frames.add(bitmap.getWidth() + "x" + bitmap.getHeight());
                }
            }
        });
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
            callback.surfaceDestroyed(holder);
        }
        assertEquals(Webcam.WIDTH + "x" + Webcam.HEIGHT, frames.get(0));
        assertTrue(webcam.getRequestCount() >= 1);
    }

    @Test
    public void sipButtonGoesThroughTheCallStates() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_SIP,
                Manifest.permission.RECORD_AUDIO);
        ActivityController<? extends Activity> controller = openDriversRoom();
        Activity room = controller.get();
        Context context = room.getApplicationContext();

        PhoneButton button = find(room.getWindow().getDecorView(), PhoneButton.class).get(0);
        assertEquals(context.getString(R.string.phone_button_call), label(button));
        button.performClick();
        waitFor(() -> label(button).equals(context.getString(R.string.phone_button_calling)));
        waitFor(() -> label(button).equals(context.getString(R.string.phone_button_call_established)));
        button.performClick();
        waitFor(() -> label(button).equals(context.getString(R.string.phone_button_call)));

        // An incoming call reaches the receiver the room registered; the rebuilt room rings.
        Method deliver = SipManager.class.getDeclaredMethod("deliverIncomingCall", Context.class, String.class,
                SipProfile.class);
        deliver.setAccessible(true);
        SipProfile door = new SipProfile.Builder("door", "127.0.0.1").build();
        assertEquals(true, deliver.invoke(null, context, "sip:app@127.0.0.1", door));
        shadowOf(Looper.getMainLooper()).idle();
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        PhoneButton ringing = find(controller.get().getWindow().getDecorView(), PhoneButton.class).get(0);
        waitFor(() -> label(ringing).equals(context.getString(R.string.phone_button_ringing_accept)));
        ringing.performClick();
        waitFor(() -> label(ringing).equals(context.getString(R.string.phone_button_call_established)));
    }

    /** Imports the built-in bundle with the stand-ins' ports and follows the app to the room screen. */
    private ActivityController<? extends Activity> openDriversRoom() throws Exception {
        File bundle = new File(RuntimeEnvironment.getApplication().getCacheDir(), "demo-drivers.a3z");
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("demoprofiles/demo-drivers.a3z");
             ZipInputStream zip = new ZipInputStream(in);
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(bundle))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                zip.transferTo(bytes);
                String text = bytes.toString(StandardCharsets.UTF_8)
                        .replace("\"9100\"", "\"" + peer.getPort() + "\"")
                        .replace("127.0.0.1:8090", "127.0.0.1:" + webcam.getPort());
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(text.getBytes(StandardCharsets.UTF_8));
            }
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(bundle))).setup();
        Activity activity = controller.get();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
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
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue("condition not reached in time", condition.call());
    }

    private static String label(PhoneButton button) {
        return ((TextView) button.getChildAt(1)).getText().toString();
    }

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
