// Stand-in for Play Services' com.google.android.gms.common.GooglePlayServicesUtil (not served
// here): tells whether the Play services package is installed and enabled on the device.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class GooglePlayServicesUtil {

	private static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

	private static final int SUCCESS = 0;
	private static final int SERVICE_MISSING = 1;
	private static final int SERVICE_DISABLED = 3;

	/** SUCCESS when the Play services package is installed and enabled, else the reason. */
	public static int isGooglePlayServicesAvailable(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0);
			return info.enabled ? SUCCESS : SERVICE_DISABLED;
		} catch (PackageManager.NameNotFoundException e) {
			return SERVICE_MISSING;
		}
	}

	/** The errors the user can fix by installing or enabling Play services. */
	public static boolean isUserRecoverableError(int errorCode) {
		return errorCode == SERVICE_MISSING || errorCode == SERVICE_DISABLED;
	}

	/** A dialog telling the user what to do about the error; null for an error nobody can fix. */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		String message;
		switch (errorCode) {
			case SERVICE_MISSING:
				message = "This app needs Google Play services, which are not installed on this device.";
				break;
			case SERVICE_DISABLED:
				message = "This app needs Google Play services, which are disabled on this device.";
				break;
			default:
				return null;
		}
		return new AlertDialog.Builder(activity)
				.setTitle("Google Play services")
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
