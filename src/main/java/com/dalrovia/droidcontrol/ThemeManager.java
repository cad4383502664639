/*
 * Picks the theme from a stored enum name, either the global setting or a profile's own
 * preference, with POLISHED when none is stored; a stored name must match a Theme constant
 * exactly, since valueOf throws otherwise.
 */
package com.dalrovia.droidcontrol;

import android.content.SharedPreferences;

import com.dalrovia.aycontrol.R;
import com.dalrovia.app.AppContext;

public class ThemeManager {

	public static Theme getCurrentTheme() {
        String themeName = AppSettings.getStandardThemeName();
        return themeName == null ? Theme.POLISHED : Theme.valueOf(themeName);
    }

	public static Theme getThemeForProfile(String key) {
        SharedPreferences settings = ProfilePreferences.profilePreferencesByName(key);
        String propertyName = AppContext.getContext().getString(R.string.look_and_feel_theme);
        return Theme.valueOf(settings.getString(propertyName, Theme.POLISHED.name()));
    }
}
