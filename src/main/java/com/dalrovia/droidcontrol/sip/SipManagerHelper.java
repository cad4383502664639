package com.dalrovia.droidcontrol.sip;

import android.net.sip.SipAudioCall;
import android.net.sip.SipException;
import android.net.sip.SipManager;
import android.net.sip.SipProfile;

import com.dalrovia.app.AppContext;
import com.dalrovia.droidcontrol.config.control.SipCallConfig;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the platform SIP manager, places calls for SIP call controls and keeps the incoming calls
 * that wait for a control to answer them, by the URI of the local profile they were made to.
 */
public final class SipManagerHelper {
	private static final Logger log = LoggerFactory.getLogger("SipManagerHelper");

	private static SipManager manager;
	private static final HashMap<String, SipAudioCall> incomingCalls = new HashMap<String, SipAudioCall>();
	/** The SIP call control built last for each local account (main thread only): it takes a call while on screen. */
	private static final HashMap<String, IncomingCallListener> callTakers = new HashMap<String, IncomingCallListener>();

	private SipManagerHelper() {
	}

	/**
	 * A SIP call control that takes an incoming call for its local account.
	 */
	public static interface IncomingCallListener {
		/** True if the call was taken. */
		boolean onIncomingCall(SipAudioCall call);
	}

	/**
	 * Null where the device has no SIP support.
	 */
	public static synchronized SipManager getManager() {
		if (manager == null) {
			manager = SipManager.newInstance(AppContext.getContext());
		}
		return manager;
	}

	/**
	 * Places a call from the local to the peer profile; the caller sets the call's listener.
	 */
	public static SipAudioCall makeCall(SipCallConfig config, SipProfile localProfile, SipProfile peerProfile, int timeout) throws SipException {
		SipManager sipManager = getManager();
		if (sipManager == null) {
			throw new SipException("SIP is not supported on this device");
		}
		if (localProfile == null) {
			throw new SipException("No local SIP account for control " + config.getId());
		}
		log.debug("Calling {} from {}", peerProfile.getUriString(), localProfile.getUriString());
		return sipManager.makeAudioCall(localProfile, peerProfile, null, timeout);
	}

	/**
	 * Hands over the incoming call waiting for the control's local account, once; null if none.
	 */
	public static SipAudioCall getIncomingCall(SipCallConfig config) {
		SipProfile local = SipProfiles.fromConfig(config.getLocalSipProfile());
		if (local == null) {
			return null;
		}
		synchronized (incomingCalls) {
			return incomingCalls.remove(local.getUriString());
		}
	}

	/**
	 * Sets the control that takes the incoming calls for its local account while it is on screen.
	 */
	public static void setCallTaker(SipCallConfig config, IncomingCallListener taker) {
		SipProfile local = SipProfiles.fromConfig(config.getLocalSipProfile());
		if (local != null) {
			callTakers.put(local.getUriString(), taker);
		}
	}

	/**
	 * Hands an incoming call to the control of its local account if that is on screen (true);
	 * otherwise keeps it until the control takes it, replacing a call still waiting for the account.
	 */
	static boolean putIncomingCall(SipAudioCall call) {
		String uri = call.getLocalProfile().getUriString();
		log.info("Incoming SIP call for {} from {}", uri, call.getPeerProfile());
		IncomingCallListener taker = callTakers.get(uri);
		if (taker != null && taker.onIncomingCall(call)) {
			return true;
		}
		SipAudioCall previous;
		synchronized (incomingCalls) {
			previous = incomingCalls.put(uri, call);
		}
		if (previous != null) {
			previous.close();
		}
		return false;
	}
}
