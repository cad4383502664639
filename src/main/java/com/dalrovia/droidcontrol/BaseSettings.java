/*
 * Reads app-wide settings from the default shared preferences through AppContext, returning a
 * default whenever a key is absent and never writing.
 */
package com.dalrovia.droidcontrol;

import android.content.SharedPreferences;

import com.dalrovia.app.AppContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Side-effects-free way to read preferences.
 */
public class BaseSettings {
    private static final Logger log = LoggerFactory.getLogger("BaseSettings");

    public static int getPacketsPerSecond() {
        final int DEFAULT_SPEED = 30;
        int result = DEFAULT_SPEED;
        SharedPreferences preferences = AppContext.getDefaultSharedPreferences();
        try {
            // The speed is stored as a string, so a non-numeric entry such as "fast" leaves the
            // result at the default of 30.
            String value = preferences.getString("packetsPerSecond", String.valueOf(DEFAULT_SPEED));
            result = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            // ignore
        }
        return result;
    }

    public static boolean isWaitForConfirmation() {
        return AppContext.getDefaultSharedPreferences().getBoolean("waitForConfirmation", false);
    }

    public static String getLanguage() {
        // Null when no language has been stored.
        return AppContext.getDefaultSharedPreferences().getString("language", null);
    }
}
