/*
 * Turns one configured SIP account into a two-button phone control that can place a call to a
 * configured peer, answer or decline an incoming call, and hang up. Listener callbacks are not
 * applied to the views directly: each one posts a state or an error message to a Handler, and the
 * Handler then calls updateState or showError to set the button faces and to start or stop the
 * ringtone. Button clicks read the last applied CallState to decide whether to place, answer or
 * end sipCall. buildLayout must run before any message is handled, because the update methods use
 * both buttons without null checks.
 */
package com.dalrovia.droidcontrol.controller;

import android.content.Context;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.sip.SipAudioCall;
import android.net.sip.SipErrorCode;
import android.net.sip.SipException;
import android.net.sip.SipManager;
import android.net.sip.SipProfile;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;

import com.dalrovia.app.AppContext;
import com.dalrovia.droidcontrol.config.RoomLayout;
import com.dalrovia.droidcontrol.config.control.SipCallConfig;
import com.dalrovia.droidcontrol.sip.SipManagerHelper;
import com.dalrovia.droidcontrol.sip.SipProfiles;
import com.dalrovia.droidcontrol.widget.PhoneButton;
import com.dalrovia.util.Permission;
import com.dalrovia.util.PermissionHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A controller for making and answering SIP phone calls.
 */
class SipCallController extends ViewController<SipCallConfig> {
    private static final Logger LOG = LoggerFactory.getLogger("SipCallController");

    /**
     * Each value maps to one primary-button face in updateState, and only RINGING shows the
     * secondary button, which declines the call.
     */
    private enum CallState { IDLE, RINGING, CALLING, CALL_ESTABLISHED, CALL_BUSY }

    /**
     * Both profiles are built from the config once, in the constructor. peerProfile may be null,
     * and then the control can only take incoming calls.
     */
    private final SipProfile localProfile;
    private final SipProfile peerProfile;
    /**
     * Digits parsed once from the config text and sent in order on every outgoing call once it is
     * established.
     */
    private final int[] dtmfTones;

    private PhoneButton primaryButton;
    private PhoneButton secondaryButton;
    /**
     * The call this control is attached to, or null. buildLayout, placeCall or the call taker set
     * it, and onCallEnded clears it. The call taker refuses new calls while it is non-null.
     */
    private SipAudioCall sipCall;
    /**
     * The last state applied by updateState. It is null until the first update, and it is the only
     * input onPrimaryClick uses to choose an action.
     */
    private CallState state;
    /**
     * Created on the first ring and reused afterwards. It stays null if no default sound URI
     * exists.
     */
    private Ringtone ringtone;

    /**
     * Receives the status messages posted by the call listener and applies them to the views
     * on the thread that created this controller.
     */
    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            LOG.debug("Received message: {}", msg);
            boolean handled = false;

            // Code 1 carries a CallState in obj. Code 2 carries the SIP error code in arg1 and the
            // description in obj. Any other code returns false and is left to the Handler's
            // default handling.
            if (msg.what == 1) {
                // Call state change
                updateState((CallState) msg.obj);

                handled = true;
            } else if (msg.what == 2) {
                // Call error
                showError(msg.arg1, (String) msg.obj);

                handled = true;
            }

            return handled;
        }
    });

    /** Listener for call events. */
    private final SipAudioCall.Listener callListener = new SipAudioCall.Listener() {
        private final boolean started = true;
        // One listener instance is shared by every call it is attached to. onCalling sets this
        // flag and onRinging clears it, so it tells onCallEstablished whether the current call was
        // placed from here.
        private boolean outgoing;

        @Override
        public void onCalling(SipAudioCall call) {
            LOG.info("Calling {}", describeCall(call));
            outgoing = true;
            postStatus(CallState.CALLING);
        }

        @Override
        public void onRinging(SipAudioCall call, SipProfile callerProfile) {
            LOG.info("Ringing: {}", describeCall(call));
            outgoing = false;
            postStatus(CallState.RINGING);
        }

        @Override
        public void onCallEstablished(SipAudioCall call) {
            LOG.info("Call established: {}", describeCall(call));
            postStatus(CallState.CALL_ESTABLISHED);

            AudioManager audioMgr = (AudioManager) AppContext.getSystemService(Context.AUDIO_SERVICE);
            // The headset flag is read before startAudio and written back after setSpeakerMode, so
            // the value seen before the audio started is the one left afterwards.
            boolean wasWired = audioMgr.isWiredHeadsetOn();

            call.startAudio();
            call.setSpeakerMode(!wasWired);     // Use the speaker unless a wired headset is plugged in.
            audioMgr.setWiredHeadsetOn(wasWired);

            // For parsed tones 1, 2 and 3, sendDtmf runs three times in that order, but only on
            // calls that went through onCalling.
            if (outgoing) {
                // Send the configured DTMF tones on outgoing calls
                for (int tone : dtmfTones) {
                    call.sendDtmf(tone);
                }
            }
        }

        @Override
        public void onCallEnded(SipAudioCall call) {
            LOG.info("Call ended: {}", describeCall(call));
            // Clearing the field lets the call taker and the click handlers treat the control as
            // free again.
            sipCall = null;
            postStatus(CallState.IDLE);
        }

        public void onCallBusy(SipAudioCall call) {
            LOG.info("Call busy: {}", describeCall(call));
            postStatus(CallState.CALL_BUSY);
        }

        @Override
        public void onError(SipAudioCall call, int errorCode, final String description) {
            LOG.warn("SIP error: {}, {} ({})", describeCall(call), SipErrorCode.toString(errorCode), description);

            // Abort the call.
            try {
                // endCall can itself throw. That failure is only logged, so the error message
                // below still reaches the buttons.
                call.endCall();
            } catch (SipException e) {
                LOG.warn("Error ending SIP call", e);
            }

            // Code 2 matches the error branch in handleMessage, which shows the error on the buttons.
            handler.sendMessage(handler.obtainMessage(2, errorCode, 0, description));
        }

        // Code 1 matches the state branch in handleMessage.
        private void postStatus(CallState state) {
            handler.sendMessage(handler.obtainMessage(1, state));
        }

        private String describeCall(SipAudioCall call) {
            return "(local=" + describeProfile(call.getLocalProfile()) + ", peer=" + describeProfile(call.getPeerProfile()) + ")";
        }

        // Tolerates null so the log line can still be built when a call has no profile.
        private String describeProfile(SipProfile profile) {
            return profile == null ? null : profile.getUriString();
        }
    };


    /**
     * The profiles and tones are resolved once here and reused for every call this controller
     * makes or takes.
     */
    SipCallController(SipCallConfig config) {
        super(config);

        localProfile = SipProfiles.fromConfig(config.getLocalSipProfile());
        peerProfile = SipProfiles.fromConfig(config.getPeerSipProfile());
        dtmfTones = SipProfiles.parseDtmfTones(config.getDtmfTones());
    }


    /**
     * Runs on the handler's thread. Every branch except RINGING hides the secondary button and
     * stops the ringtone, so leaving RINGING for any other state silences it.
     */
    private void updateState(CallState newState) {
        LOG.debug("Status change: {}", newState);

        state = newState;

        switch (newState) {
            case IDLE:
                primaryButton.setState(PhoneButton.State.CALL);
                secondaryButton.setVisibility(View.GONE);
                stopRinging();
                break;

            case RINGING:
                primaryButton.setState(PhoneButton.State.RINGING_ACCEPT);
                secondaryButton.setState(PhoneButton.State.RINGING_DECLINE);
                secondaryButton.setVisibility(View.VISIBLE);
                startRinging();
                break;

            case CALLING:
                primaryButton.setState(PhoneButton.State.CALLING);
                secondaryButton.setVisibility(View.GONE);
                stopRinging();
                break;

            case CALL_ESTABLISHED:
                primaryButton.setState(PhoneButton.State.CALL_ESTABLISHED);
                secondaryButton.setVisibility(View.GONE);
                stopRinging();
                break;

            case CALL_BUSY:
                primaryButton.setState(PhoneButton.State.CALL_BUSY);
                secondaryButton.setVisibility(View.GONE);
                stopRinging();
                break;

            default:
                throw new IllegalStateException();
        }
    }

    /**
     * Shows the error face without changing state, so the next primary click acts on whatever
     * state was last applied.
     */
    private void showError(int errorCode, String description) {
        LOG.info("Error: {} ({})", SipErrorCode.toString(errorCode), description);
        primaryButton.setState(PhoneButton.State.ERROR);
        secondaryButton.setVisibility(View.GONE);
        stopRinging();
    }

    /**
     * When no ringtone can be found, playback is skipped, and RINGING still updates the buttons
     * without sound.
     */
    private void startRinging() {
        if (ringtone == null) {
            ringtone = getDefaultRingtone();
        }

        if (ringtone != null) {
            ringtone.play();
        }
    }

    private Ringtone getDefaultRingtone() {
        // Try to get the default ringtone. Fall back to the alarm sound, then the notification sound.
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

        if (uri == null) {
            uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);

            if (uri == null) {
                uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                if (uri == null) {
                    return null;
                }
            }
        }

        return RingtoneManager.getRingtone(AppContext.getContext(), uri);
    }

    /**
     * Does nothing before the first ring, because only startRinging creates the ringtone.
     */
    private void stopRinging() {
        if (ringtone != null) {
            ringtone.stop();
        }
    }

    @Override
    public View createView(Context context, Resources.Theme theme, RoomLayout roomLayout) {
        View view;

        // All three branches build the same two-button layout, so the buttons always exist after
        // createView. The fallback views only change the primary button's face.
        if (!SipManager.isVoipSupported(context)) {
            // SIP support missing
            view = createNoVoipView(context);
        } else if (!isSipAvailable()) {
            // Permissions not granted
            view = createNoPermissionView(context);
        } else {
            // Normal case with no exceptional conditions
            view = buildLayout(context);
        }

        return view;
    }

    /**
     * Both the SIP permission and the audio-recording permission must be granted. If either is
     * missing, createView shows the no-permission view.
     */
    private boolean isSipAvailable() {
        return PermissionHandler.hasAllPermissions(Permission.USE_SIP, Permission.RECORD_AUDIO);
    }

    private View buildLayout(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setBaselineAligned(false);

        primaryButton = new PhoneButton(context);
        primaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPrimaryClick();
            }
        });
        primaryButton.setFocusable(true);

        secondaryButton = new PhoneButton(context);
        secondaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSecondaryClick();
            }
        });
        secondaryButton.setFocusable(true);

        // A width of 0 with weight 1 splits the row equally while both buttons show. When the
        // secondary button is GONE, the primary button takes the full width.
        primaryButton.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        layout.addView(primaryButton);

        secondaryButton.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        layout.addView(secondaryButton);

        // Attach to a pending incoming call, if there is one.
        sipCall = SipManagerHelper.getIncomingCall(config);
        // Passing true makes SipAudioCall report the call's current state to the listener at once,
        // so a pending call shows as ringing instead of IDLE.
        if (sipCall != null) {
            sipCall.setListener(callListener, true);
        } else {
            updateState(CallState.IDLE);
        }
        // A call for the local account that comes in while this control is on screen is taken here.
        SipManagerHelper.setCallTaker(config, new SipManagerHelper.IncomingCallListener() {
            @Override
            public boolean onIncomingCall(SipAudioCall call) {
                // Returning false declines the call. A call is taken only while this layout is on
                // screen and no other call is held.
                if (!layout.isShown() || sipCall != null) {
                    return false;
                }
                sipCall = call;
                call.setListener(callListener, true);
                return true;
            }
        });

        return layout;
    }

    private void onPrimaryClick() {
        LOG.debug("onPrimaryButtonClick, status: {}", state);

        // IDLE places a call, RINGING answers, and each remaining state hangs up.
        switch (state) {
            case IDLE:
                // If peer profile is null, this control can only receive calls, not place them.
                if (peerProfile != null) {
                    placeCall();
                }
                break;

            case RINGING:
                answerCall();
                break;

            case CALLING:
            case CALL_ESTABLISHED:
            case CALL_BUSY:
                endCall();
                break;

            default:
                throw new IllegalStateException();
        }
    }

    /**
     * The secondary button is visible only while ringing, and there it declines the call by ending
     * it.
     */
    private void onSecondaryClick() {
        if (state == CallState.RINGING) {
            endCall();
        }
    }

    private void placeCall() {
        try {
            // The 10 is the timeout passed to SipManagerHelper.makeCall. A null result leaves
            // sipCall null and the state unchanged.
            SipAudioCall call = SipManagerHelper.makeCall(config, localProfile, peerProfile, 10);
            if (call != null) {
                call.setListener(callListener, true);
            }
            sipCall = call;
        } catch (SipException e) {
            primaryButton.setState(PhoneButton.State.ERROR);
            secondaryButton.setVisibility(View.GONE);
            stopRinging();
            LOG.error("SIP error calling peer", e);
        }
    }

    private void answerCall() {
        try {
            SipAudioCall call = sipCall;
            if (call != null) {
                // SipAudioCall.answerCall takes a timeout in seconds. The established state then
                // arrives through the listener.
                call.answerCall(5);
            }
        } catch (SipException e) {
            primaryButton.setState(PhoneButton.State.ERROR);
            secondaryButton.setVisibility(View.GONE);
            stopRinging();
            LOG.error("SIP error answering call", e);
        }
    }

    private void endCall() {
        try {
            SipAudioCall call = sipCall;
            if (call != null) {
                // IDLE is not set here. It arrives when the listener's onCallEnded runs.
                call.endCall();
            }
        } catch (SipException e) {
            LOG.error("SIP error ending call", e);
        }
    }

    /**
     * buildLayout runs first so the button exists, and then its face is overridden. The state
     * stays whatever buildLayout applied.
     */
    private View createNoPermissionView(Context context) {
        View view = buildLayout(context);
        primaryButton.setState(PhoneButton.State.NO_PERMISSION);
        return view;
    }

    private View createNoVoipView(Context context) {
        View view = buildLayout(context);
        primaryButton.setState(PhoneButton.State.NO_VOIP_SUPPORT);
        return view;
    }
}
