// Stand-in for the platform class android.net.sip.SipManager (not in the SDK 35 API jar): a plain SIP
// service on the device. It registers local profiles (open/close), places outgoing audio calls, which the
// stand-in peer answers, and hands incoming calls to the app through the PendingIntent given to open(),
// as the platform does.
package android.net.sip;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class SipManager {
    private static final String TAG = "SipManager";
    private static final String EXTRA_CALL_ID = "android:sipCallID";

    private static final AtomicLong callIds = new AtomicLong();
    /** Registered local profiles by URI, with the intent that announces their incoming calls. */
    private static final Map<String, PendingIntent> registrations = new HashMap<String, PendingIntent>();
    private static final Map<String, SipProfile> registeredProfiles = new HashMap<String, SipProfile>();
    private static final Map<String, SipAudioCall> incomingCalls = new HashMap<String, SipAudioCall>();

    private final Context context;

    private SipManager(Context context) {
        this.context = context;
    }

    public static SipManager newInstance(Context context) {
        return new SipManager(context);
    }

    public static boolean isVoipSupported(Context context) {
        return true;
    }

    /** Registers the local profile; incoming calls for it are announced by sending the intent. */
    public void open(SipProfile localProfile, PendingIntent incomingCallPendingIntent,
            SipRegistrationListener listener) throws SipException {
        if (incomingCallPendingIntent == null) {
            throw new NullPointerException("incomingCallPendingIntent cannot be null");
        }
        String uri = localProfile.getUriString();
        if (listener != null) {
            listener.onRegistering(uri);
        }
        synchronized (registrations) {
            registrations.put(uri, incomingCallPendingIntent);
            registeredProfiles.put(uri, localProfile);
        }
        Log.i(TAG, "Registered " + uri);
        if (listener != null) {
            listener.onRegistrationDone(uri, 3600);
        }
    }

    public void close(String localProfileUri) throws SipException {
        synchronized (registrations) {
            registrations.remove(localProfileUri);
            registeredProfiles.remove(localProfileUri);
        }
        Log.i(TAG, "Closed " + localProfileUri);
    }

    public SipAudioCall makeAudioCall(SipProfile localProfile, SipProfile peerProfile,
            SipAudioCall.Listener listener, int timeout) throws SipException {
        if (localProfile == null || peerProfile == null) {
            throw new SipException("Local and peer profiles are required");
        }
        SipAudioCall call = new SipAudioCall(context, localProfile);
        call.setListener(listener);
        call.makeCall(peerProfile, timeout);
        return call;
    }

    /** Takes the incoming call announced by the intent. */
    public SipAudioCall takeAudioCall(Intent incomingCallIntent, SipAudioCall.Listener listener)
            throws SipException {
        String callId = incomingCallIntent.getStringExtra(EXTRA_CALL_ID);
        SipAudioCall call;
        synchronized (incomingCalls) {
            call = callId == null ? null : incomingCalls.remove(callId);
        }
        if (call == null) {
            throw new SipException("No incoming call for intent " + incomingCallIntent);
        }
        call.setListener(listener);
        return call;
    }

    /**
     * The service side: a caller rings the registered local profile. The call waits to be taken and
     * the profile's intent is sent. Returns false when the profile is not registered.
     */
    public static boolean deliverIncomingCall(Context context, String localProfileUri, SipProfile caller) {
        PendingIntent intent;
        SipProfile localProfile;
        synchronized (registrations) {
            intent = registrations.get(localProfileUri);
            localProfile = registeredProfiles.get(localProfileUri);
        }
        if (intent == null) {
            return false;
        }
        SipAudioCall call = new SipAudioCall(context, localProfile);
        call.ring(caller);
        String callId = "call-" + callIds.incrementAndGet();
        synchronized (incomingCalls) {
            incomingCalls.put(callId, call);
        }
        Intent fillIn = new Intent();
        fillIn.putExtra(EXTRA_CALL_ID, callId);
        try {
            intent.send(context, 0, fillIn);
            return true;
        } catch (PendingIntent.CanceledException e) {
            Log.w(TAG, "Incoming call intent cancelled", e);
            return false;
        }
    }
}
