/*
 * AppStart.run takes a launch intent and returns whichever activity ends up on screen. The tests
 * check three things: which room screen class is chosen from the active profile and preferences
 * (list, tiles list or carousel), which profile becomes active for a deep link, and what that
 * screen starts next. The activities started next are popped one at a time from Robolectric's
 * queue of started activities. The last test skips the app and gives the demo profile's file from
 * the source tree straight to ConfigParser. The helpers build intents, pop started intents and
 * gather every visible text by walking the view tree.
 */
package com.dalrovia.droidcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrovia.aycontrol.R;
import com.dalrovia.droidcontrol.activity.IntroActivity;
import com.dalrovia.droidcontrol.activity.RoomListActivity;
import com.dalrovia.droidcontrol.activity.RoomTilesCarouselActivity;
import com.dalrovia.droidcontrol.activity.RoomTilesListActivity;
import com.dalrovia.app.AppContext;
import com.dalrovia.droidcontrol.config.expression2.ConfigParser;
import com.dalrovia.droidcontrol.config.expression2.ExpressionException;
import com.dalrovia.droidcontrol.config.AppLocale;
import com.dalrovia.droidcontrol.config.Profile;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The start: first launch, intro, tiles, carousel, deep links and shortcuts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {

    /**
     * A bare ACTION_MAIN intent, as a launcher sends it; deepLink builds on it by adding the
     * profile id extra.
     */
    private static Intent launch() {
        return new Intent(Intent.ACTION_MAIN);
    }

    /**
     * An id that names no installed profile is still passed through as is;
     * aDeepLinkToAProfileThatIsGoneOpensTheActiveOne checks what the start makes of it.
     */
    private static Intent deepLink(String profileId) {
        return launch().putExtra(IntentKeys.profileIdExtra, profileId);
    }

    @Test
    public void firstLaunchUnpacksTheDemoAndShowsItsRoomsThenTheIntro() throws Exception {
        Activity activity = AppStart.run(launch());

        assertEquals(RoomListActivity.class, activity.getClass());
        // Walking the whole decor view finds room names however deeply the rows nest them; the
        // collected list's string form becomes the failure message.
        List<String> texts = texts(activity.getWindow().getDecorView(), new ArrayList<String>());
        assertTrue(texts.toString(), texts.contains("Kitchen") && texts.contains("Living room"));
        // Each room shows the symbol its profile gives it, drawn from the theme's own entry.
        ListView rooms = activity.findViewById(android.R.id.list);
        List<Integer> symbols = new ArrayList<Integer>();
        // A ListView only has children for rows it has laid out, so the two expected symbols need
        // both rows to be laid out on this screen size.
        for (int i = 0; i < rooms.getChildCount(); i++) {
            ImageView icon = rooms.getChildAt(i).findViewById(R.id.room_icon);
            // getCreatedFromResId names the drawable resource the icon came from, so the check
            // compares resource ids rather than pixels.
            symbols.add(shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        assertEquals(Arrays.asList(R.drawable.room_symbol_kitchen, R.drawable.room_symbol_living_room), symbols);
        assertEquals("demo", ProfileManager.getActiveProfileUri().getKey());
        // The intro is started on top of the room list, so it shows up in the started-activity
        // queue and not as the activity run returns.
        assertEquals(IntroActivity.class.getName(), nextStarted(activity).getComponent().getClassName());

        // The next start finds the profiles unpacked and goes straight to the room screen.
        int installed = ProfileManager.listProfiles().size();
        // The profile count taken just before this second run must not change, which is how the
        // test sees that nothing is unpacked a second time.
        assertEquals(RoomListActivity.class, AppStart.run(launch()).getClass());
        assertEquals(installed, ProfileManager.listProfiles().size());
    }

    @Test
    public void aTilesProfileOpensTheTilesScreenAndPublishesAShortcutPerProfile() throws Exception {
        Activity activity = AppStart.run(deepLink("demo-tiles"));

        assertEquals(RoomTilesListActivity.class, activity.getClass());
        assertEquals("demo-tiles", ProfileManager.getActiveProfileUri().getKey());
        ShortcutManager shortcuts = activity.getSystemService(ShortcutManager.class);
        // One dynamic shortcut per installed profile: with N profiles listed, the shortcut manager
        // must report exactly N.
        assertEquals(ProfileManager.listProfiles().size(), shortcuts.getDynamicShortcuts().size());
    }

    @Test
    public void tilesWithTheGraphicalMenuOffAndTheCarouselOnShowTheCarousel() throws Exception {
        // The graphical-menu flag is a per-profile preference whose key is the text of a string
        // resource, while the carousel flag lives in the app-wide default preferences under a
        // literal key; both are written before the run reads them.
        String graphicalMenu = AppContext.getContext().getString(R.string.look_and_feel_graphical_menu);
        ProfilePreferences.profilePreferencesByName("demo-tiles").edit().putBoolean(graphicalMenu, false).apply();
        AppContext.getDefaultSharedPreferences().edit().putBoolean("tilesCarousel", true).apply();

        assertEquals(RoomTilesCarouselActivity.class, AppStart.run(deepLink("demo-tiles")).getClass());
    }

    @Test
    public void aDeepLinkWithARoomOpensThatRoom() throws Exception {
        Activity activity = AppStart.run(deepLink("demo").putExtra(IntentKeys.roomIdExtra, "living"));

        assertEquals(RoomListActivity.class, activity.getClass());
        Intent started;
        // Intro intents may sit ahead of the room details in the queue, so they are skipped; if
        // the queue runs empty, started is null and the test fails below.
        do {
            started = nextStarted(activity);
        } while (started != null && started.getComponent().getClassName().equals(IntroActivity.class.getName()));
        // Compared by class name, as the intent's component holds it.
        assertEquals("com.dalrovia.droidcontrol.activity.RoomDetailsActivity", started.getComponent().getClassName());
    }

    @Test
    public void aDeepLinkToAProfileThatIsGoneOpensTheActiveOne() throws Exception {
        // No profile with this id is installed, so the start falls back to the active one, which
        // is still demo.
        Activity activity = AppStart.run(deepLink("deleted-profile"));

        assertEquals(RoomListActivity.class, activity.getClass());
        assertEquals("demo", ProfileManager.getActiveProfileUri().getKey());
    }

    @Test
    public void theParserReadsTheDemoProfileAndRefusesOneWithoutALabel() throws Exception {
        // Read from the source tree, relative to the test's working directory.
        String json = new String(Files.readAllBytes(Paths.get("src/main/demoprofiles/demo/profile.a3p")),
                StandardCharsets.UTF_8);
        Profile profile = parse(json);
        // The demo's first section holds the two rooms the first test sees, Kitchen and Living
        // room.
        assertEquals(2, profile.getSections().get(0).getRoomList().size());

        try {
            // The pattern removes the first "label": {...}, object and its trailing comma,
            // stopping at the first closing brace, so it only matches a label object without
            // nested braces; the parser must then throw ExpressionException.
            parse(json.replaceFirst("\"label\": \\{[^}]*\\},", ""));
            // Reached only when parse returns normally; an AssertionError is not an
            // ExpressionException, so the catch below lets it escape and fail the test.
            throw new AssertionError("a profile without a label was accepted");
        } catch (ExpressionException expected) {
        }
    }

    private static Profile parse(String json) throws Exception {
        // ConfigParser reads from a stream, so the text is turned back into UTF-8 bytes; the
        // parser is given the app's locale instance.
        return new ConfigParser(AppLocale.getInstance()).parse(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
    }

    private static Intent nextStarted(Activity activity) {
        // Each call removes one intent from the activity's queue of started activities and returns
        // null once the queue is empty.
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Depth first, parent before its children; the same list is both the accumulator and the
     * result, and Button and EditText texts count too, since both are TextViews.
     */
    private static List<String> texts(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
        return texts;
    }
}
