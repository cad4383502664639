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

	private SipManagerHelper() {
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
	 * Keeps an incoming call until the control for its local account takes it; a call still waiting
	 * for the same account is replaced.
	 */
	static void putIncomingCall(SipAudioCall call) {
		String uri = call.getLocalProfile().getUriString();
		SipAudioCall previous;
		synchronized (incomingCalls) {
			previous = incomingCalls.put(uri, call);
		}
		if (previous != null) {
			previous.close();
		}
		log.info("Incoming SIP call for {} from {}", uri, call.getPeerProfile());
	}
}
