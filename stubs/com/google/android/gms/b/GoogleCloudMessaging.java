// Stand-in for Play Services' GoogleCloudMessaging (shipped under the obfuscated name
// com.google.android.gms.b.GoogleCloudMessaging; not served here): a plain push service whose
// registration hands out a token made from the sender id and the device.
package com.google.android.gms.b;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import java.io.IOException;

public class GoogleCloudMessaging {

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context.getApplicationContext() != null ? context.getApplicationContext() : context);
	}

	/**
	 * Registers this device for the given senders and returns its registration token. Blocks like
	 * the real call, which goes to the network; fails with IOException for a missing sender id, and
	 * with SERVICE_NOT_AVAILABLE when the device has no network connection.
	 */
	public String register(String... senderIds) throws IOException {
		NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (network == null || !network.isConnected()) {
			throw new IOException("SERVICE_NOT_AVAILABLE");
		}
		if (senderIds == null || senderIds.length == 0) {
			throw new IOException("INVALID_PARAMETERS");
		}
		StringBuilder senders = new StringBuilder();
		for (String senderId : senderIds) {
			if (senderId == null || senderId.trim().isEmpty()) {
				throw new IOException("INVALID_SENDER");
			}
			if (senders.length() > 0) {
				senders.append(',');
			}
			senders.append(senderId.trim());
		}
		return "gcm-" + senders + "-" + deviceId();
	}

	private String deviceId() {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (id == null || id.isEmpty()) {
			id = context.getPackageName();
		}
		return id.replace('/', '_');
	}
}
