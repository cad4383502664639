// Stand-in for the platform class android.net.sip.SipAudioCall (not in the SDK 35 API jar): one audio call
// of the stand-in SIP service. It moves through its states (calling, ringing, established, ended) and
// reports each change to its Listener on a background thread, as the platform does; an outgoing call is
// answered by the stand-in peer after ANSWER_DELAY_MS. No audio is carried.
package android.net.sip;

import android.content.Context;
import android.util.Log;

public class SipAudioCall {
    private static final String TAG = "SipAudioCall";
    /** Time after which the stand-in peer answers an outgoing call. */
    static final long ANSWER_DELAY_MS = 500;

    private enum State { READY, CALLING, RINGING, IN_CALL, ENDED }

    /** Receives the call's state changes; every method does nothing unless overridden. */
    public static class Listener {
        public void onCalling(SipAudioCall call) {
        }

        public void onRinging(SipAudioCall call, SipProfile caller) {
        }

        public void onCallEstablished(SipAudioCall call) {
        }

        public void onCallEnded(SipAudioCall call) {
        }

        public void onError(SipAudioCall call, int errorCode, String errorMessage) {
        }
    }

    private final Context context;
    private final SipProfile localProfile;
    private SipProfile peerProfile;
    private Listener listener;
    private State state = State.READY;

    public SipAudioCall(Context context, SipProfile localProfile) {
        this.context = context;
        this.localProfile = localProfile;
    }

    public SipProfile getLocalProfile() {
        return localProfile;
    }

    public synchronized SipProfile getPeerProfile() {
        return peerProfile;
    }

    public void setListener(Listener listener) {
        setListener(listener, false);
    }

    /** With callbackImmediately, the listener is told the current state at once. */
    public void setListener(Listener listener, boolean callbackImmediately) {
        State current;
        synchronized (this) {
            this.listener = listener;
            current = state;
        }
        if (callbackImmediately && listener != null) {
            switch (current) {
                case CALLING:
                    listener.onCalling(this);
                    break;
                case RINGING:
                    listener.onRinging(this, getPeerProfile());
                    break;
                case IN_CALL:
                    listener.onCallEstablished(this);
                    break;
                case ENDED:
                    listener.onCallEnded(this);
                    break;
                default:
                    break;
            }
        }
    }

    public void startAudio() {
        Log.i(TAG, "Audio started: " + localProfile + " <-> " + peerProfile);
    }

    /** No audio is carried, so there is no speaker to switch. */
    public void setSpeakerMode(boolean speakerMode) {
    }

    /** Sends a DTMF code: 0-9 digits, 10 '*', 11 '#', 12-15 'A'-'D'. */
    public void sendDtmf(int code) {
        if (code < 0 || code > 15) {
            throw new IllegalArgumentException("Invalid DTMF code: " + code);
        }
        Log.i(TAG, "DTMF " + code + " to " + peerProfile);
    }

    /** Answers a ringing incoming call. */
    public void answerCall(int timeout) throws SipException {
        synchronized (this) {
            if (state != State.RINGING) {
                throw new SipException("No incoming call to answer (state " + state + ")");
            }
            state = State.IN_CALL;
        }
        Log.i(TAG, "Call answered: " + peerProfile);
        reportLater(State.IN_CALL);
    }

    /** Ends the call, or declines a ringing one. */
    public void endCall() throws SipException {
        synchronized (this) {
            if (state == State.ENDED) {
                return;
            }
            state = State.ENDED;
        }
        Log.i(TAG, "Call ended: " + peerProfile);
        reportLater(State.ENDED);
    }

    public void close() {
        synchronized (this) {
            state = State.ENDED;
            listener = null;
        }
    }

    /** The stand-in service places this call: calling at once, answered by the peer shortly after. */
    void makeCall(SipProfile peer, int timeout) {
        synchronized (this) {
            peerProfile = peer;
            state = State.CALLING;
        }
        Log.i(TAG, "Calling " + peer + " from " + localProfile);
        reportLater(State.CALLING);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(ANSWER_DELAY_MS);
                } catch (InterruptedException e) {
                    return;
                }
                synchronized (SipAudioCall.this) {
                    if (state != State.CALLING) {
                        return;
                    }
                    state = State.IN_CALL;
                }
                Log.i(TAG, "Call answered by " + getPeerProfile());
                report(State.IN_CALL);
            }
        }, "SipAudioCall-answer").start();
    }

    /** The stand-in service delivers this call as an incoming call from the caller. */
    void ring(SipProfile caller) {
        synchronized (this) {
            peerProfile = caller;
            state = State.RINGING;
        }
        Log.i(TAG, "Incoming call from " + caller + " to " + localProfile);
    }

    private void reportLater(final State newState) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                report(newState);
            }
        }, "SipAudioCall-listener").start();
    }

    private void report(State newState) {
        Listener l;
        synchronized (this) {
            l = listener;
        }
        if (l == null) {
            return;
        }
        switch (newState) {
            case CALLING:
                l.onCalling(this);
                break;
            case RINGING:
                l.onRinging(this, getPeerProfile());
                break;
            case IN_CALL:
                l.onCallEstablished(this);
                break;
            case ENDED:
                l.onCallEnded(this);
                break;
            default:
                break;
        }
    }
}
