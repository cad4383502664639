package com.dalrovia.droidcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dalrovia.app.AppContext;
import com.dalrovia.droidcontrol.activity.RoomDetailsActivity;
import com.dalrovia.droidcontrol.widget.GridLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import devices.HttpDevice;
import devices.IrTrans;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The room of the built-in demo-devices profile as the app opens it from a deep link after its first
 * start, with the profile's HTTP and IR connections pointed at stand-ins on free loopback ports. The app's static state outlives a test, so the stand-ins live as long as the class, and
 * the "devices" package in the config gives the class a sandbox of its own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", instrumentedPackages = "devices")
public class DeviceControlsTest {

    private static HttpDevice http;
    private static IrTrans ir;
    private ViewGroup controls;

    @BeforeClass
    public static void startDevices() throws Exception {
        http = new HttpDevice(0);
        ir = new IrTrans(0);
    }

    @AfterClass
    public static void stopDevices() throws Exception {
        http.close();
        ir.close();
    }

    @Before
    public void openRoom() throws Exception {
        AppStart.run(new Intent(Intent.ACTION_MAIN));
        installBuiltInProfile("demo-devices");
        Intent deepLink = new Intent(Intent.ACTION_MAIN)
                .putExtra(IntentKeys.profileIdExtra, "demo-devices").putExtra(IntentKeys.roomIdExtra, "devices");
        Activity list = AppStart.run(deepLink);
        Activity room = null;
        for (Intent next; (next = shadowOf(list).getNextStartedActivity()) != null; ) {
            if (next.getComponent().getClassName().equals(RoomDetailsActivity.class.getName())) {
                room = Robolectric.buildActivity(RoomDetailsActivity.class, next).setup().get();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        controls = findGrid(room.getWindow().getDecorView());
    }

    /** Stores the built-in bundle, with the stand-ins' ports, as the app unpacks a built-in profile. */
    private static void installBuiltInProfile(String id) throws Exception {
        ByteArrayOutputStream bundle = new ByteArrayOutputStream();
        try (ZipInputStream in = new ZipInputStream(AppContext.getAssets().open("demoprofiles/" + id + ".a3z"));
             ZipOutputStream out = new ZipOutputStream(bundle)) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                byte[] data = in.readAllBytes();
                if (entry.getName().equals("profile.a3p")) {
                    data = new String(data, StandardCharsets.UTF_8).replace(":8081/", ":" + http.getPort() + "/")
                            .replace("\"port\": 21000", "\"port\": " + ir.getPort()).getBytes(StandardCharsets.UTF_8);
                }
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(data);
            }
        }
        assertTrue(ProfileManager.importStream(new ByteArrayInputStream(bundle.toByteArray())).isSuccess());
    }

    private static GridLayout findGrid(View view) {
        if (view instanceof GridLayout) {
            return (GridLayout) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            GridLayout grid = findGrid(((ViewGroup) view).getChildAt(i));
            if (grid != null) {
                return grid;
            }
        }
        return null;
    }

    /** Presses and releases the control at this place of the room's grid. */
    private void press(int index) {
        View control = controls.getChildAt(index);
        control.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        control.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The value once it equals the expected one, or as it is after about five seconds. */
    private static <T> T await(Callable<T> value, T expected) throws Exception {
        T actual = value.call();
        for (int i = 0; i < 100 && !expected.equals(actual); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            actual = value.call();
        }
        return actual;
    }

    @Test
    public void httpButtonSendsItsValueToTheDevice() throws Exception {
        press(0);
        assertEquals("value=on", await(() -> http.getValue("/living/light"), "value=on"));
    }

    @Test
    public void irButtonsSendTheirCodesOverTcpAndUdp() throws Exception {
        int from = ir.getCodes().size();
        press(1);
        press(2);
        Set<String> expected = new HashSet<>(Arrays.asList("tcp Asndhex H0C0C", "udp a1b2c3"));
        assertEquals(expected, await(() -> new HashSet<>(ir.getCodes().subList(from, ir.getCodes().size())), expected));
        assertEquals("tcp ASCI", ir.getCodes().get(0));
    }

    @Test
    public void aCancelledTouchReleasesTheButtonWithoutSendingItsCode() throws Exception {
        int from = ir.getCodes().size();
        View control = controls.getChildAt(1);
        control.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // The page scroller takes the gesture over; the TV power code is sent only on release.
        control.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(control.isPressed());
        Thread.sleep(300);
        press(2);
        assertEquals(Arrays.asList("udp a1b2c3"), await(() -> ir.getCodes().subList(from, ir.getCodes().size()), Arrays.asList("udp a1b2c3")));
    }
}
