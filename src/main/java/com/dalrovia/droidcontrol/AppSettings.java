/*
 * Static accessors over the app's default SharedPreferences: each getter returns a fixed default
 * while its key has never been written, and each setter saves one key asynchronously with apply().
 * Font size and graphical menu are per profile instead: they read that profile's
 * "profile."-prefixed file through ProfilePreferences, under a key taken from a string resource.
 * The "active" variants pick that profile through ProfileManager. The class holds no state of its
 * own, so every call reads the value currently stored.
 */
package com.dalrovia.droidcontrol;

import android.content.SharedPreferences;

import com.dalrovia.aycontrol.R;
import com.dalrovia.app.AppContext;
import com.dalrovia.droidcontrol.resources.ProfileUri;

public class AppSettings extends BaseSettings {

	/**
	 * Returns the raw stored choice, null until a profile has been set; unlike
	 * ProfileManager.getActiveProfileUri it neither checks that the profile still exists nor falls
	 * back.
	 */
	public static ProfileUri getActiveProfileUri() {
		String activeProfileUri = AppContext.getDefaultSharedPreferences().getString("activeProfileUri",
				null);
		return activeProfileUri != null ? ProfileUri.fromName(activeProfileUri) : null;
	}

	public static void setActiveProfileUri(ProfileUri value) {
		// Stores the URI by name so that getActiveProfileUri can rebuild it with
		// ProfileUri.fromName; value must not be null, since getName() is called on it.
		AppContext.getDefaultSharedPreferences().edit()
				.putString("activeProfileUri", value.getName()).apply();
	}

	public static String getStandardThemeName() {
		return AppContext.getDefaultSharedPreferences().getString("standardThemeName",
				null);
	}

	public static int getActiveFontSize() {
		// Uses ProfileManager's resolved URI, so a stored but deleted profile yields the fallback
		// profile's font size.
		return getFontSize(ProfileManager.getActiveProfileUri().getKey());
	}

	public static int getFontSize(String key) {
		SharedPreferences profilePreferences = ProfilePreferences.profilePreferencesByName(key);
		String sizeKey = AppContext.getContext().getString(R.string.look_and_feel_font_size);
		int fontSize;
		// The size may be stored as a string or as an int. Reading an int entry with getString
		// throws ClassCastException, and the catch then reads it with getInt. For example, "120"
		// parses to 120, a stored int 120 comes back through getInt, and a missing key gives the
		// default 100.
		try {
			fontSize = Integer.parseInt(profilePreferences.getString(sizeKey, String.valueOf
					(100)));
		} catch (Exception e) {
			fontSize = profilePreferences.getInt(sizeKey, 100);
		}
		return fontSize;
	}

	public static String getEcoPilotServerName() {
		return AppContext.getDefaultSharedPreferences().getString("ecoPilotServerName", null);
	}

	public static void setEcoPilotServerName(String value) {
		AppContext.getDefaultSharedPreferences().edit()
				.putString("ecoPilotServerName", value).apply();
	}

	public static String getEcoPilotServerAddress() {
		return AppContext.getDefaultSharedPreferences().getString("ecoPilotServerAddress",
				null);
	}

	public static void setEcoPilotServerAddress(String value) {
		AppContext.getDefaultSharedPreferences().edit()
				.putString("ecoPilotServerAddress", value).apply();
	}

	public static int getEcoPilotServerPort() {
		// -1 marks a port that was never stored; getEcoPilotEnteredServerPort uses the same
		// default.
		return AppContext.getDefaultSharedPreferences().getInt("ecoPilotServerPort", -1);
	}

	public static void setEcoPilotServerPort(int value) {
		AppContext.getDefaultSharedPreferences().edit().putInt("ecoPilotServerPort", value)
				.apply();
	}

	public static String getEcoPilotEnteredServerAddress() {
		return AppContext.getDefaultSharedPreferences().getString("ecoPilotEnteredServerAddress",
				null);
	}

	public static void setEcoPilotEnteredServerAddress(String value) {
		AppContext.getDefaultSharedPreferences().edit()
				.putString("ecoPilotEnteredServerAddress", value).apply();
	}

	public static int getEcoPilotEnteredServerPort() {
		return AppContext.getDefaultSharedPreferences()
				.getInt("ecoPilotEnteredServerPort", -1);
	}

	public static void setEcoPilotEnteredServerPort(int value) {
		AppContext.getDefaultSharedPreferences().edit()
				.putInt("ecoPilotEnteredServerPort", value).apply();
	}

	public static String getPushNotificationToken() {
		return AppContext.getDefaultSharedPreferences().getString("pushNotificationToken", null);
	}

	public static void setPushNotificationToken(String value) {
		AppContext.getDefaultSharedPreferences().edit()
				.putString("pushNotificationToken", value).apply();
	}

	public static boolean isFirstConnection() {
		// Defaults to true, so a fresh install reports a first connection until
		// setFirstConnection(false) has been stored.
		return AppContext.getDefaultSharedPreferences().getBoolean("isFirstConnection", true);
	}

	public static void setFirstConnection(boolean value) {
		AppContext.getDefaultSharedPreferences().edit()
				.putBoolean("isFirstConnection", value).apply();
	}

	public static int getUsageStatisticsHash() {
		// 0 while no hash has been stored.
		return AppContext.getDefaultSharedPreferences().getInt("usageStatisticsHash", 0);
	}

	public static void setUsageStatisticsHash(int value) {
		AppContext.getDefaultSharedPreferences().edit()
				.putInt("usageStatisticsHash", value).apply();
	}

	public static boolean isFirstStart() {
		// Like isFirstConnection, true until false is stored explicitly.
		return AppContext.getDefaultSharedPreferences().getBoolean("isFirstStart", true);
	}

	public static void setFirstStart(boolean value) {
		AppContext.getDefaultSharedPreferences().edit().putBoolean("isFirstStart", value)
				.apply();
	}

	public static boolean isEcoPilotUsed() {
		return AppContext.getDefaultSharedPreferences().getBoolean("ecoPilotUsed", false);
	}

	public static void setEcoPilotUsed(boolean value) {
		AppContext.getDefaultSharedPreferences().edit()
				.putBoolean("ecoPilotUsed", value).apply();
	}

	public static boolean isDemoProfilesUnpacked() {
		return AppContext.getDefaultSharedPreferences().getBoolean("demoProfilesUnpacked",
				false);
	}

	public static void setDemoProfilesUnpacked(boolean value) {
		AppContext.getDefaultSharedPreferences().edit()
				.putBoolean("demoProfilesUnpacked", value).apply();
	}

	public static boolean isActiveProfileGraphicalMenu() {
		// Like getActiveFontSize, follows the fallback profile when the stored one is missing.
		return isGraphicalMenu(ProfileManager.getActiveProfileUri().getKey());
	}

	public static boolean isGraphicalMenu(String key) {
		SharedPreferences profilePreferences = ProfilePreferences.profilePreferencesByName(key);
		String graphicalMenuKey = AppContext.getContext().getString(R.string
				.look_and_feel_graphical_menu);
		// The graphical menu is on unless the profile stored false under the resource-named key.
		return profilePreferences.getBoolean(graphicalMenuKey, true);
	}

	public static boolean isReadPerPage() {
		return AppContext.getDefaultSharedPreferences().getBoolean("readPerPage", false);
	}

	/**
	 * Whether the scheduler teaser was shown once; false until set.
	 */
	public static boolean isTeaserShown() {
		return AppContext.getDefaultSharedPreferences().getBoolean("teaserShown", false);
	}

	public static void setTeaserShown(boolean value) {
		AppContext.getDefaultSharedPreferences().edit().putBoolean("teaserShown", value).apply();
	}

	/**
	 * Shows the rooms of a TILES profile as a carousel when its graphical menu is off; off
	 * unless set.
	 */
	public static boolean isTilesCarouselEnabled() {
		return AppContext.getDefaultSharedPreferences().getBoolean("tilesCarousel", false);
	}

	/**
	 * Set when the scheduler's rule pull ended with an error status.
	 */
	public static void setPullRulesFailed(boolean value) {
		AppContext.getDefaultSharedPreferences().edit().putBoolean("pullRulesFailed", value).apply();
	}

	/**
	 * Base URL of the licence portal's API, ending with '/'.
	 */
	public static String getPortalBaseUrl() {
		// The default applies only while no value is stored under "portalBaseUrl".
		return AppContext.getDefaultSharedPreferences().getString("portalBaseUrl", "https://portal.vendor.example/api/v3/");
	}

	/**
	 * Endpoint of the push notification service (SNS).
	 */
	public static String getSnsEndpoint() {
		return AppContext.getDefaultSharedPreferences().getString("snsEndpoint", "https://sns.eu-west-1.amazonaws.com");
	}
}
