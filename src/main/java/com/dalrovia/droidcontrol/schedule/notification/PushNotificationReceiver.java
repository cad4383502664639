package com.dalrovia.droidcontrol.schedule.notification;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.dalrovia.droidcontrol.ProfileManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Der BroadcastReceiver, der
 * - die Benachrichtigung an der NotificationBar zeigen kann und
 * - die laufende App die Nachricht behandeln lässt
 **/
public class PushNotificationReceiver extends WakefulBroadcastReceiver {
    private static final Logger LOG = LoggerFactory.getLogger(PushNotificationReceiver.class.getSimpleName());


     /*
         hier zeigen wir die Notification 1:1 mit den vom Server mitgegebenen Daten
     */

    @Override
    public void onReceive(Context context, Intent intent) {

        // fertig, wenn es sich um einen leeren Push handelt
        if(intent == null) return;

        Bundle extras = intent.getExtras();
        if(isEmptyPush(extras)) {
            return;
        }

        LOG.debug("Received push notification.");

        // The notification is always posted. A running app also gets MainActivity started
        // directly, so both happen for one push.
        MessageReceivingService.showNotificationFromPush(extras, context);

        //If the EcoPilot app was already running, let it handle the message
        if(ProfileManager.isRealmRunning()) {
            LOG.debug("Sending push notification to app");
            MessageReceivingService.showRoomFromPush(extras, context);
        }
    }

    /**
     * A push counts as empty only when both "EcoButler" and "message" are missing; either one
     * alone is enough to continue.
     */
    private boolean isEmptyPush(Bundle bundle) {
        String ecoButler = bundle.getString("EcoButler");
        String message = bundle.getString("message");

        return ecoButler == null && message == null;
    }

}
