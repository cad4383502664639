package com.dalrovia.droidcontrol.sip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.sip.SipAudioCall;
import android.net.sip.SipException;
import android.net.sip.SipManager;
import android.net.sip.SipProfile;
import android.os.Build;

import com.dalrovia.app.AppContext;
import com.dalrovia.droidcontrol.IntentKeys;
import com.dalrovia.droidcontrol.ProfileManager;
import com.dalrovia.droidcontrol.activity.MainActivity;
import com.dalrovia.droidcontrol.config.Room;
import com.dalrovia.droidcontrol.config.control.SipCallConfig;
import com.dalrovia.droidcontrol.config.layout.ControlComponent;
import com.dalrovia.droidcontrol.config.layout.LayoutComponent;
import com.dalrovia.droidcontrol.config.layout.PageComponent;
import com.dalrovia.droidcontrol.config.util.ControlTreeWalker;
import com.dalrovia.util.IntentFlags;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives the platform's incoming call intents for the local SIP accounts opened by SipAccounts and
 * hands each call to the SIP call control on screen for its account, or keeps it in SipManagerHelper
 * and brings up the room of that control, as a push notification's room is brought up.
 */
public class IncomingSipCallReceiver extends BroadcastReceiver {
	private static final Logger log = LoggerFactory.getLogger("IncomingSipCallReceiver");

	/** The action of the intents SipAccounts hands to the SIP manager for incoming calls. */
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
			if (!SipManagerHelper.putIncomingCall(call)) {
				showRoom(context, call.getLocalProfile().getUriString());
			}
		} catch (SipException e) {
			log.warn("Could not take incoming SIP call", e);
		}
	}

	/** Starts the app on the room of the active profile that holds a SIP call control for the account. */
	private static void showRoom(Context context, final String localUri) {
		final String[] roomId = new String[1];
		new ControlTreeWalker() {
			private Room room;

			@Override
			public void visitPanel(Room panel) {
				room = panel;
				super.visitPanel(panel);
			}

			@Override
			protected void visitTarget(ControlComponent control, LayoutComponent parent, PageComponent page) {
				if (roomId[0] == null && control.getControl() instanceof SipCallConfig) {
					SipProfile local = SipProfiles.fromConfig(((SipCallConfig) control.getControl()).getLocalSipProfile());
					if (local != null && local.getUriString().equals(localUri)) {
						roomId[0] = room.getName();
					}
				}
			}
		}.visitProject(ProfileManager.getActiveProfile());
		if (roomId[0] != null) {
			Intent start = new Intent(context, MainActivity.class);
			start.addFlags(IntentFlags.getFlags(true));
			start.putExtra(IntentKeys.profileIdExtra, ProfileManager.getActiveProfileUri().getKey());
			start.putExtra(IntentKeys.roomIdExtra, roomId[0]);
			context.startActivity(start);
		}
	}
}
