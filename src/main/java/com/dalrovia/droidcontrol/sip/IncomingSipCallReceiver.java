package com.dalrovia.droidcontrol.sip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.sip.SipAudioCall;
import android.net.sip.SipException;
import android.net.sip.SipManager;
import android.os.Build;

import com.dalrovia.app.AppContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives the platform's incoming call intents for the local SIP accounts opened by SipManager2 and
 * keeps each call in SipManagerHelper until a SIP call control answers it.
 */
public class IncomingSipCallReceiver extends BroadcastReceiver {
	private static final Logger log = LoggerFactory.getLogger("IncomingSipCallReceiver");

	/** The action of the intents SipManager2 hands to the SIP manager for incoming calls. */
	public static final String ACTION_INCOMING_CALL = "com.dalrovia.droidcontrol.sip.INCOMING_CALL";

	private static IncomingSipCallReceiver instance;

	private boolean registered;

	public static synchronized IncomingSipCallReceiver getInstance() {
		if (instance == null) {
			instance = new IncomingSipCallReceiver();
		}
		return instance;
	}

	/**
	 * Registers this receiver with the application context; a second call does nothing.
	 */
	public synchronized void register() {
		if (registered) {
			return;
		}
		Context context = AppContext.getContext();
		IntentFilter filter = new IntentFilter(ACTION_INCOMING_CALL);
		if (Build.VERSION.SDK_INT >= 33) {
			context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(this, filter);
		}
		registered = true;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		SipManager manager = SipManagerHelper.getManager();
		if (manager == null) {
			return;
		}
		try {
			SipAudioCall call = manager.takeAudioCall(intent, null);
			SipManagerHelper.putIncomingCall(call);
		} catch (SipException e) {
			log.warn("Could not take incoming SIP call", e);
		}
	}
}
