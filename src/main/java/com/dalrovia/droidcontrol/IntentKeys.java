package com.dalrovia.droidcontrol;

/**
 * Intent extra key names.
 */
public class IntentKeys {
    /**
     * Holds constants only and cannot be instantiated.
     */
    private IntentKeys() {
    }

    /**
     * Every key is prefixed with this package name, e.g. "com.dalrovia.droidcontrol.roomId", so
     * moving the class changes all keys.
     */
    public static final String packageName = IntentKeys.class.getPackage().getName();

    public static final String profileUriExtra = packageName + ".profileUri";
    public static final String profileIdExtra = packageName + ".profileId";
    public static final String roomIdExtra = packageName + ".roomId";
    public static final String initialRoomIdExtra = packageName + ".initialRoomId";
    public static final String allowSelectionExtra = packageName + ".allowSelection";
    public static final String roomNavigationExtra = packageName + ".roomNavigation";
    public static final String showRoomExtra = packageName + ".showRoom";

    // broadcast
    public static final String incomingSipCallAction = packageName + ".INCOMING_SIP_CALL";
}
