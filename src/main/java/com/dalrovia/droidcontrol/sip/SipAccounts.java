/*
 * Keeps the URIs of the local SIP accounts opened with the platform SIP manager in one static list
 * that openAccounts and closeAll share. openAccounts is synchronized on the class. It first closes
 * every account opened before, then walks the profile's controls. For each SIP call control it
 * builds a SipProfile for the local account and opens it with a broadcast PendingIntent for
 * incoming calls. Only accounts that open without error are recorded. Where the device has no SIP
 * manager, nothing is closed or opened.
 */
package com.dalrovia.droidcontrol.sip;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.sip.SipException;
import android.net.sip.SipManager;
import android.net.sip.SipProfile;
import android.net.sip.SipRegistrationListener;

import com.dalrovia.app.AppContext;
import com.dalrovia.droidcontrol.config.Profile;
import com.dalrovia.droidcontrol.config.control.ControlConfig;
import com.dalrovia.droidcontrol.config.control.SipCallConfig;
import com.dalrovia.droidcontrol.resources.ProfileUri;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens the local SIP accounts of the active profile's SIP call controls with the SIP manager, so
 * that their incoming calls reach IncomingSipCallReceiver; the accounts of the previous profile are
 * closed.
 */
public final class SipAccounts {
	private static final Logger log = LoggerFactory.getLogger("SipAccounts");

	/**
	 * URIs of the currently open accounts, in opening order; openAccounts is the only caller of
	 * closeAll, so the class lock guards this list.
	 */
	private static final ArrayList<String> openedUris = new ArrayList<String>();

	private static final SipRegistrationListener registrationListener = new SipRegistrationListener() {
		@Override
		public void onRegistering(String localProfileUri) {
			log.debug("Registering {}", localProfileUri);
		}

		@Override
		public void onRegistrationDone(String localProfileUri, long expiryTime) {
			log.info("Registered {}", localProfileUri);
		}
	};

	private SipAccounts() {
	}

	public static synchronized void openAccounts(ProfileUri profileUri, Profile profile) {
		SipManager manager = SipManagerHelper.getManager();
		if (manager == null) {
			log.debug("No SIP support, not opening SIP accounts of {}", profileUri);
			return;
		}
		// Closing comes first, so an account shared by the old and the new profile is closed and
		// then opened again.
		closeAll(manager);

		Context context = AppContext.getContext();
		for (ControlConfig control : profile.getControls()) {
			if (!(control instanceof SipCallConfig)) {
				continue;
			}
			SipProfile local = SipProfiles.fromConfig(((SipCallConfig) control).getLocalSipProfile());
			// Skips controls whose local account is incomplete or invalid, and accounts already
			// opened for an earlier control, so two controls sharing one local account open it
			// once.
			if (local == null || openedUris.contains(local.getUriString())) {
				continue;
			}
			Intent intent = new Intent(IncomingSipCallReceiver.ACTION_INCOMING_CALL);
			intent.setPackage(context.getPackageName());
			// The request code is the number of accounts opened so far, so each open account gets
			// its own PendingIntent rather than sharing one through FLAG_UPDATE_CURRENT. A failed
			// open leaves the size unchanged, so the next account reuses that code.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, openedUris.size(), intent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
			try {
				manager.open(local, pendingIntent, registrationListener);
				// Recorded only after a successful open, so closeAll closes only accounts that
				// were opened.
				openedUris.add(local.getUriString());
			} catch (SipException e) {
				log.warn("Could not open SIP account {}", local.getUriString(), e);
			}
		}
	}

	private static void closeAll(SipManager manager) {
		for (String uri : openedUris) {
			try {
				manager.close(uri);
			} catch (SipException e) {
				log.warn("Could not close SIP account {}", uri, e);
			}
		}
		// Cleared even when a close failed, so that account is not closed again on the next call.
		openedUris.clear();
	}
}
