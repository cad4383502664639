package com.dalrovia.droidcontrol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalrovia.droidcontrol.activity.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app's host for the README's start command: Robolectric creates AyControlApplication and
 * MainActivity as Android would, follows the activities they start until a room screen is up,
 * prints that activity's name and the texts on its screen, and writes target/start.png.
 * A profile bundle given as -Dprofile=FILE is opened with a VIEW intent; -DprofileId=ID opens an
 * installed or built-in profile as a shortcut does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    private static final List<String> ROOM_SCREENS = Arrays.asList("RoomListActivity", "RoomTilesListActivity",
            "RoomTilesCarouselActivity");

    @Test
    public void start() throws Exception {
        Activity activity = run(startIntent());
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        if (!ROOM_SCREENS.contains(activity.getClass().getSimpleName()) && prompt != null && prompt.isShowing()) {
            // The bundle's import prompt: answered yes, as a person opening the file would.
            System.out.println("Prompt: " + shadowOf(prompt).getMessage() + " -> yes");
            prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            activity = follow(activity);
        }
        System.out.println("Activity: " + activity.getClass().getName());
        printTexts(activity.getWindow().getDecorView());
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }

    static Intent startIntent() {
        String profileId = System.getProperty("profileId");
        if (profileId != null && !profileId.isEmpty()) {
            return new Intent(Intent.ACTION_MAIN).putExtra(IntentKeys.profileIdExtra, profileId);
        }
        String profile = System.getProperty("profile");
        if (profile == null || profile.isEmpty()) {
            return new Intent(Intent.ACTION_MAIN);
        }
        return new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(profile).getAbsoluteFile()));
    }

    /** Starts MainActivity with the intent and follows started activities until a room screen is up. */
    static Activity run(Intent intent) throws Exception {
        return follow(Robolectric.buildActivity(MainActivity.class, intent).setup().get());
    }

    /** Follows the activities started from the given one until a room screen is up. */
    static Activity follow(Activity activity) throws Exception {
        for (int step = 0; step < 300 && !ROOM_SCREENS.contains(activity.getClass().getSimpleName()); step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                activity = Robolectric.buildActivity(type, next).setup().get();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
