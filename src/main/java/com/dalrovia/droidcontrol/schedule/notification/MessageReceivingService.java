/*
 * Turns a push payload Bundle into a launch of MainActivity, either through a posted notification
 * or by starting the activity directly. Both paths build the same intent with the bundle's
 * message. If the bundle has a non-empty EcoButler string, they add profile and room ids parsed
 * from its room object. The notification path wraps the intent in a one-shot PendingIntent under a
 * random id. The direct path sets the push flag in ProfileManager first.
 */
package com.dalrovia.droidcontrol.schedule.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.dalrovia.aycontrol.R;
import com.dalrovia.droidcontrol.IntentKeys;
import com.dalrovia.droidcontrol.ProfileManager;
import com.dalrovia.droidcontrol.activity.MainActivity;
import com.dalrovia.droidcontrol.model.action.NotificationAction;
import com.dalrovia.droidcontrol.schedule.ProfilePageKey;
import com.dalrovia.util.IntentFlags;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageReceivingService extends Service {
    private static final Logger LOG = LoggerFactory.getLogger(MessageReceivingService.class.getSimpleName());

    /**
     * One shared generator supplies the notification ids, which also serve as PendingIntent
     * request codes.
     */
    private static final Random random = new Random();


    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means no client can bind, and the static methods do the work.
        return null;
    }


    /**
     * Wird genutzt, wenn die App bereits läuft; startet die MainActivity direkt.
     */
    public static void showRoomFromPush(Bundle bundle, Context context) {
        Intent startupIntent = buildMainActivityIntent(bundle, context);
        // Room extras are added only for a non-null, non-empty EcoButler string; otherwise the
        // intent carries only the title and message extras.
        if(hasEcoButlerData(bundle)) {
            attachRoomExtras(bundle, startupIntent);
        }

        ProfileManager.setStartedFromPush(true);
        // postNotification sets the same action, so both paths start MainActivity with "showRoom".
        startupIntent.setAction("showRoom");
        context.startActivity(startupIntent);
    }

    /**
     * Parses the EcoButler JSON and, when it has a room object, passes that object's JSON text
     * through org.b.d into ProfilePageKey to get the profile and room ids. If the room object is
     * missing, the intent stays unchanged. A JSONException is only logged.
     */
    private static void attachRoomExtras(Bundle bundle, Intent startupIntent) {
        String ecoButlerData = getEcoButlerData(bundle);
        try {
            JSONObject jsonObject = new JSONObject(ecoButlerData);
            JSONObject roomObj = jsonObject.optJSONObject("room");
            if(roomObj != null) {
                ProfilePageKey pageKey = new ProfilePageKey(new org.b.d(roomObj.toString()));
                startupIntent.putExtra(IntentKeys.profileIdExtra, pageKey.getProfileId());
                startupIntent.putExtra(IntentKeys.roomIdExtra, pageKey.getRoomId());
            }
        } catch (JSONException e) {
            LOG.error("Error while deserializing ShowRoomNotificationActivity", e);
        }
    }

    private static boolean hasEcoButlerData(Bundle bundle) {
        String ecoButlerData = getEcoButlerData(bundle);
        return ecoButlerData != null && !ecoButlerData.isEmpty();
    }

    private static String getEcoButlerData(Bundle bundle) {
        // Bundle.getString returns null when the key is absent, which hasEcoButlerData treats like
        // an empty string.
        return bundle.getString("EcoButler");
    }

    private static Intent buildMainActivityIntent(Bundle bundle, Context context) {
        Intent mainActivityIntent = new Intent(context, MainActivity.class);
        mainActivityIntent.addFlags(IntentFlags.getFlags(true));

        // A missing message gives a null extra, and that extra is still put.
        String message = bundle.getString("message");

        mainActivityIntent.putExtra("showNotification", true);
        // The title always comes from resources. Only the message text is taken from the push.
        mainActivityIntent.putExtra("notificationTitle", context.getString(R.string.title_ecopilot_notification));
        mainActivityIntent.putExtra("notificationMessage", message);
        return mainActivityIntent;
    }

    /**
     * Zeigt die Push-Nachricht als Notification in der NotificationBar an.
     */
    public static void showNotificationFromPush(Bundle bundle, Context context) {
        Intent startupIntent = buildMainActivityIntent(bundle, context);
        if(hasEcoButlerData(bundle)) {
            attachRoomExtras(bundle, startupIntent);
        }

        postNotification(startupIntent, bundle, context);
    }

    private static void postNotification(Intent startupIntent, Bundle bundle, Context context) {
        NotificationManager mNotificationManager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String message = bundle.getString("message");


        // get the sound to be played when notification creates
        String soundName = bundle.getString("sound");
        // valueOf needs an exact constant name. A null or empty sound maps to NONE, and any
        // non-empty name that is not a constant throws IllegalArgumentException.
        NotificationAction.NotificationSound sound = soundName != null && !soundName.isEmpty() ?
                NotificationAction.NotificationSound.valueOf(soundName) :
                NotificationAction.NotificationSound.NONE;

        // This sets the same action as showRoomFromPush, so a tap on the notification starts
        // MainActivity the same way.
        startupIntent.setAction("showRoom");
        // FLAG_ONE_SHOT lets this PendingIntent be sent only once. The notification id is also the
        // request code, so each push keeps its own extras instead of reusing an earlier intent.
        int notificationId = random.nextInt();
        PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, startupIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        // nutze den Standard-Ton nur, falls vom Server DEFAULT mitgegeben
        Uri soundUri = sound == NotificationAction.NotificationSound.DEFAULT ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : null;

        //build the notification and show
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_ecopilot_notification)
                        .setContentTitle(context.getString(R.string.title_ecopilot_notification))
                        .setContentText(message)
                        .setContentIntent(contentIntent)
                        .setAutoCancel(true)
                        .setSound(soundUri);

        // With setAutoCancel(true), the notification is removed once it is tapped, and NONE or any
        // other non-DEFAULT sound passes a null URI to setSound.
        Notification notification = mBuilder.build();

        // notify
        mNotificationManager.notify(notificationId, notification);
    }
}
