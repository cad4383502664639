package com.dalrovia.droidcontrol.schedule.notification;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PushNotifier {
    private static final Logger LOG = LoggerFactory.getLogger(PushNotifier.class.getSimpleName());

    /**
     * Every platform has a key, but only GCM maps to a parameter map. All others map to null, so
     * callers must null-check the value rather than rely on containsKey.
     */
    private static final Map<PushPlatform, Map<String, Object>> handlersByPlatform = new HashMap<>();
    static
    {
        handlersByPlatform.put(PushPlatform.ADM, null);
        handlersByPlatform.put(PushPlatform.GCM, newPlatformParams());
        handlersByPlatform.put(PushPlatform.APNS, null);
        handlersByPlatform.put(PushPlatform.APNS_SANDBOX, null);
        handlersByPlatform.put(PushPlatform.BAIDU, null);
        handlersByPlatform.put(PushPlatform.WNS, null);
        handlersByPlatform.put(PushPlatform.MPNS, null);
    }

    private static Map<String, Object> newPlatformParams() {
        return new HashMap<>();
    }


    /**
     * GCM is the platform registerForPush uses. BAIDU tokens get split into channel and user in
     * createEndpoint.
     */
    public enum PushPlatform {

        /**
         * Apple Push Notification service (APNS)
         */
        APNS,

        /**
         * Apple Push Notification service (APNS) Sandbox
         */
        APNS_SANDBOX,

        /**
         * Amazon Device Messaging (ADM)
         */
        ADM,

        /**
         * Firebase Cloud Messaging (FCM; previously Google Cloud Messaging/GCM)
         */
        GCM,

        /**
         * Baidu Cloud Push
         */
        BAIDU,

        /**
         * Windows Push Notification Services (WNS)
         */
        WNS,

        /**
         * Microsoft Push Notification Service (MPNS)
         */
        MPNS
    }

}
