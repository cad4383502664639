package com.dalrovia.droidcontrol.settings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalrovia.aycontrol.R;
import com.dalrovia.droidcontrol.activity.MainActivity;
import com.dalrovia.droidcontrol.activity.PreferencesActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Drives the app as AppStart does, and makes profile bundles from the demo profile. */
public final class AppDriver {

    private AppDriver() {
    }

    /** Lets the main looper run for a while. */
    static void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Builds the activity an intent names. */
    static Activity build(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Runs the main looper and follows the activities started from the given one until one of the
     * named type is up, or returns the last one after a few seconds.
     */
    static Activity followTo(Activity activity, String simpleName) throws Exception {
        for (int step = 0; step < 100 && !activity.getClass().getSimpleName().equals(simpleName); step++) {
            idle(100);
            Thread.sleep(10);
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                activity = build(next);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Runs the main looper until no background work (AsyncTask) is left, a few seconds at most. */
    static void settle() throws Exception {
        for (int i = 0; i < 30; i++) {
            idle(100);
            Thread.sleep(10);
        }
    }

    /** Runs the main looper until the condition holds, five seconds at most, and returns whether it does. */
    static boolean waitFor(BooleanSupplier condition) throws Exception {
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            idle(10);
            Thread.sleep(5);
        }
        return condition.getAsBoolean();
    }

    /** The activity started last, as the app starts it. */
    static Activity lastActivity() throws Exception {
        return build(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** Starts the app from MainActivity and returns the room screen it shows. */
    static Activity startApp() throws Exception {
        return followTo(Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get(),
                "RoomListActivity");
    }

    /** Starts MainActivity on a bundle with a VIEW intent, as a file manager does, and answers its confirm dialog with yes. */
    public static Activity openBundle(File file) throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)))
                .setup().get();
        AppDriver.<AlertDialog>awaitDialog(null).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return followTo(main, "RoomListActivity");
    }

    /** Taps the room's row in the room list and returns the room screen it opens. */
    static Activity openRoom(Activity list, String room) throws Exception {
        View row = findText(list.getWindow().getDecorView(), room);
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        idle(100);
        Activity opened = build(shadowOf(list).getNextStartedActivity());
        idle(100);
        return opened;
    }

    /** The first view of the type in the tree, or null. */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The text view in the tree that shows the text, or null. */
    /** The first TextView under view showing exactly text, or null. */
    public static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Opens Settings from the room screen's menu and there the screen of the named fragment, as its
     * header does, and returns the fragment.
     */
    static PreferenceFragment openSettings(Activity rooms, String fragment) throws Exception {
        shadowOf(rooms).clickMenuItem(R.id.menu_item_settings);
        Intent intent = shadowOf(rooms).getNextStartedActivity();
        intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, PreferencesActivity.class.getName() + "$" + fragment);
        Activity settings = build(intent);
        idle(100);
        return (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
    }

    /** Clicks the preference with the given key on a settings screen, as a tap on its row does. */
    static void click(PreferenceFragment screen, int key) {
        Preference preference = screen.findPreference(screen.getString(key));
        PreferenceScreen root = screen.getPreferenceScreen();
        for (int i = 0; i < root.getRootAdapter().getCount(); i++) {
            if (root.getRootAdapter().getItem(i) == preference) {
                root.onItemClick(null, null, i, i);
            }
        }
        idle(100);
    }

    /** Runs the main looper until an alert dialog other than the given one is shown, ten seconds at most. */
    @SuppressWarnings("unchecked")
    static <T extends Dialog> T awaitDialog(Dialog previous) throws Exception {
        for (int i = 0; i < 100; i++) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog != previous && dialog.isShowing()) {
                return (T) dialog;
            }
            idle(100);
            Thread.sleep(10);
        }
        throw new AssertionError("No dialog shown");
    }

    /** A bundle (.a3z) holding the demo profile with another id and label. */
    static File bundle(File dir, String id, String label) throws Exception {
        return bundle(new File(dir, id + ".a3z"), id, label, root -> { });
    }

    /** Changes made to the demo profile's JSON (root object with "meta" and "profile"). */
    interface Edit {
        void apply(JSONObject root) throws Exception;
    }

    /** A bundle holding the demo profile with another id and label, changed by the edit. */
    static File bundle(File file, String id, String label, Edit edit) throws Exception {
        JSONObject root = new JSONObject(new String(Files.readAllBytes(Paths.get("src/main/demoprofiles/demo/profile.a3p")),
                StandardCharsets.UTF_8));
        JSONObject profile = root.getJSONObject("profile");
        profile.put("id", id);
        profile.getJSONObject("label").put("en", label);
        edit.apply(root);
        return zip(file, "profile.a3p", root.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A bundle (.a3z) of a profile folder under src/test/resources/profiles, with each pair of
     * strings (what, by what) replaced in its files.
     */
    public static File testBundle(File dir, String name, String... replacements) throws Exception {
        Path folder = Paths.get("src/test/resources/profiles", name);
        File file = new File(dir, name + ".a3z");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file)); Stream<Path> files = Files.walk(folder)) {
            for (Path path : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                String text = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
                for (int i = 0; i < replacements.length; i += 2) {
                    text = text.replace(replacements[i], replacements[i + 1]);
                }
                out.putNextEntry(new ZipEntry(folder.relativize(path).toString()));
                out.write(text.getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    /** A zip file holding one entry. */
    static File zip(File file, String entry, byte[] data) throws Exception {
        file.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry(entry));
            out.write(data);
            out.closeEntry();
        }
        return file;
    }
}
