/*
 * Checks what happens when a broadcast with the C2DM RECEIVE action arrives: it should post one
 * notification and, while the room list is running, start the room screen at once. The first test
 * uses PushRegistrationTest's static helpers to walk MainActivity to the room list, deliver the
 * push, run the main looper, and then follow the notification's saved intent into
 * RoomDetailsActivity. The second test sends pushes with no activity started. A push with no
 * message must post nothing, and unreadable room data must still give a notification that carries
 * the message.
 */
package com.dalrovia.droidcontrol.schedule.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dalrovia.droidcontrol.IntentKeys;
import com.dalrovia.droidcontrol.ProfileManager;
import com.dalrovia.droidcontrol.RoomId;
import com.dalrovia.droidcontrol.config.Profile;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A push as the push service delivers it, while the app shows its rooms. */
@RunWith(RobolectricTestRunner.class)
public class PushReceiveTest {

    /**
     * The notification text and the dialog shown in the room are both compared with this one
     * string.
     */
    private static final String MESSAGE = "Living room window still open";

    @Test
    public void pushPostsNotificationThatOpensTheRoom() throws Exception {
        // The room list must be up before the push arrives; clearing the started activities
        // afterwards leaves getNextStartedActivity with only what the push itself starts.
        PushRegistrationTest.start(new Intent(Intent.ACTION_MAIN), "RoomListActivity");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).clearNextStartedActivities();

        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        push.putExtra("message", MESSAGE);
        // The room data names profile "demo", room "living" and page 0; the test expects the extra
        // "living" now and roomIndex 1 in the opened room screen.
        push.putExtra("EcoButler", "{\"room\":{\"profileID\":\"demo\",\"roomID\":\"living\",\"pageIndex\":0}}");
        push.putExtra("sound", "DEFAULT");
        app.sendBroadcast(push);
        // Each round runs the main looper for 100 ms and sleeps 10 ms, so two rounds give the
        // receiver time to post.
        PushRegistrationTest.idle(2);

        // the running app is sent to the room at once
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertNotNull("running app not sent to the room", shown);
        assertEquals("living", shown.getStringExtra(IntentKeys.roomIdExtra));

        List<Notification> notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Exactly one notification must exist, so posting twice for one push fails here.
        assertEquals(1, notifications.size());
        assertEquals(MESSAGE, String.valueOf(shadowOf(notifications.get(0)).getContentText()));

        // tapping it opens the room with the message
        Intent opened = shadowOf(notifications.get(0).contentIntent).getSavedIntent();
        // with a default room (the first), the pushed room must still be the one that opens
        Profile profile = ProfileManager.getActiveProfile();
        // With a default room set, a room screen that ignored the pushed room would open the
        // default one, and the roomIndex check tells the two apart.
        profile.setDefaultRoom(profile.getSections().get(0).getRoomList().get(0));
        // Dialogs seen so far are forgotten, so the wait below only finds one shown by the room
        // screen.
        ShadowDialog.reset();
        Activity room = PushRegistrationTest.start(opened, "RoomDetailsActivity");
        RoomId roomId = room.getIntent().getParcelableExtra(IntentKeys.initialRoomIdExtra);
        assertEquals("the pushed room, not the default room", 1, roomId.roomIndex);
        // Polls up to 300 idle rounds for a showing alert dialog whose message is the pushed text.
        PushRegistrationTest.await(() -> PushRegistrationTest.shownDialog(MESSAGE) != null);
    }

    @Test
    public void emptyPushIsIgnoredAndBadRoomDataKeepsTheMessage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // This push carries a sound but no message.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("sound", "DEFAULT"));
        PushRegistrationTest.idle(1);
        assertEquals(0, shadowOf(manager).getAllNotifications().size());

        // The room extra "{room" cannot be parsed, yet the message alone must still produce a
        // notification.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", MESSAGE).putExtra("EcoButler", "{room"));
        PushRegistrationTest.idle(1);
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        assertEquals(1, notifications.size());
        Intent opened = shadowOf(notifications.get(0).contentIntent).getSavedIntent();
        assertEquals(MESSAGE, opened.getStringExtra("notificationMessage"));
        // Unreadable room data must leave the room id extra unset rather than pick a room.
        assertNull(opened.getStringExtra(IntentKeys.roomIdExtra));
        // This push sets no sound extra, so the notification's sound stays null.
        assertNull("no sound asked for", notifications.get(0).sound);
    }
}
