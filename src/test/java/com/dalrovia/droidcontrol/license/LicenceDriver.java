package com.dalrovia.droidcontrol.license;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;

import com.dalrovia.aycontrol.R;
import com.dalrovia.droidcontrol.activity.MainActivity;
import com.dalrovia.droidcontrol.activity.PreferencesActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Drives the app as AppStart does: start, menu › Settings, dialogs, background tasks. */
final class LicenceDriver {

    private LicenceDriver() {
    }

    static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Thread.sleep(10);
    }

    /** Runs the main looper until the condition holds, ten seconds at most. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    static Activity build(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the app from MainActivity and follows it to the room list. */
    static Activity startApp() throws InterruptedException {
        Activity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        for (int step = 0; step < 100 && !activity.getClass().getSimpleName().equals("RoomListActivity"); step++) {
            idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                activity = build(next);
            }
        }
        return activity;
    }

    /** Opens Settings from the room list's menu, on the screen of the named fragment as its header does. */
    static PreferenceFragment openSettings(Activity rooms, String fragment) throws InterruptedException {
        shadowOf(rooms).clickMenuItem(R.id.menu_item_settings);
        Intent intent = shadowOf(rooms).getNextStartedActivity();
        intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, PreferencesActivity.class.getName() + "$" + fragment);
        Activity settings = build(intent);
        idle();
        return (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
    }

    /** The next alert dialog (not a progress dialog) shown, ten seconds at most. */
    static AlertDialog awaitDialog() throws InterruptedException {
        Dialog before = ShadowAlertDialog.getLatestDialog();
        await(() -> {
            Dialog latest = ShadowAlertDialog.getLatestDialog();
            return latest != before && latest instanceof AlertDialog && !(latest instanceof ProgressDialog) && latest.isShowing();
        });
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** The index-th view of the type below the given one, in layout order. */
    static <T extends View> T find(View root, Class<T> type, int index) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        return found.get(index);
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }
}
