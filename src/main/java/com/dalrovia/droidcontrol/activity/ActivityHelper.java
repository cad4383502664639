/*
 * Derives activity-wide settings from the active profile and the device: the theme, a locked
 * screen orientation, and a ResourceKey of language, device class, orientation and density.
 * BaseActivity builds one helper per activity and calls applyTheme and createActivityConfig while
 * creating it; applyOrientation is reached through BaseActivity.applyProfile. All profile data is
 * read from ProfileManager bundles looked up by ProfileUri.
 */
package com.dalrovia.droidcontrol.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.dalrovia.droidcontrol.ProfileManager;
import com.dalrovia.droidcontrol.Theme;
import com.dalrovia.droidcontrol.ThemeManager;
import com.dalrovia.droidcontrol.config.Density;
import com.dalrovia.droidcontrol.config.DeviceClass;
import com.dalrovia.droidcontrol.config.Language;
import com.dalrovia.droidcontrol.config.Orientation;
import com.dalrovia.droidcontrol.config.Profile;
import com.dalrovia.droidcontrol.config.Room;
import com.dalrovia.droidcontrol.config.RoomLayout;
import com.dalrovia.droidcontrol.config.Section;
import com.dalrovia.droidcontrol.config.qualifier.ResourceKey;
import com.dalrovia.droidcontrol.resources.ProfileUri;
import com.dalrovia.util.DeviceUtil;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Helper methods for profiles and activities. */
class ActivityHelper {

	private final static Logger log = LoggerFactory.getLogger("ActivityHelper");
	
	private final Activity activity;
	
	
	public ActivityHelper(Activity activity) {
		this.activity = activity;
	}
	
	
	/** Applies the theme for the current profile onto the activity. */
	public void applyTheme(ProfileUri profileUri) {
		Theme theme = resolveTheme(profileUri);
		activity.setTheme(theme.getStyleResId());
	}
	
	/**
	 * With no profile, the globally current theme is used. Otherwise the profile's own theme is
	 * kept unless the bundle restricts themes and it is not among them. In that case the first
	 * name, in the set's iteration order, that names a Theme constant wins. Names that are not
	 * constants are logged and skipped, and an IllegalStateException is thrown if none of them
	 * parses. An empty allowed set means there is no restriction.
	 */
	private Theme resolveTheme(ProfileUri profileUri) {
		Theme theme;
		if(profileUri == null) {
			theme = ThemeManager.getCurrentTheme();
		} else {
			theme = ThemeManager.getThemeForProfile(profileUri.getKey());
			Set<String> themes = ProfileManager.getBundle(profileUri).getAllowedThemes();
			if(!themes.isEmpty() && (!themes.contains(theme.name()))) {
				for(String name : themes) try {
					return Theme.valueOf(Theme.class, name);
				} catch(IllegalArgumentException exception) {
					log.debug("Invalid theme: {}", name, exception);
				}
				throw new IllegalStateException("None of the allowed themes is valid: " + themes);
			}
		}
		return theme;
	}
	
	/** Applies the orientation (landscape or portrait) as defined in the profile. */
	public void applyOrientation(ProfileUri profileUri) {
		Profile profile = ProfileManager.getBundle(profileUri).getProfile();
		// Profiles without sections keep the current orientation policy. Otherwise the screen is
		// locked to landscape when no layout is portrait, locked to portrait when no layout is
		// landscape, and left free when both occur. A profile whose rooms have no layouts at all
		// has no portrait layout, so it is locked to landscape.
		if(profile.getSectionCount() != 0) {
			if(supportsOrientation(profile, Orientation.PORTRAIT) == false) {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else if(supportsOrientation(profile, Orientation.LANDSCAPE) == false) {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
	}
	
	/**
	 * Compares each layout's getOrientation() value with the orientation and stops at the first
	 * match.
	 */
	private boolean supportsOrientation(Profile profile, Orientation orientation) {
		for(Section section : profile.getSections()) {
			for(Room room : section.getRoomList()) {
				for(RoomLayout layout : room.getLayoutList()) {
					if(layout.getOrientation() == orientation) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	
	/** Creates the activity configuration from the current resources. */
	public ResourceKey createActivityConfig(Resources resources) {
		Configuration configuration = resources.getConfiguration();
		Language language = resolveLanguage(configuration);
		DeviceClass deviceClass = DeviceUtil.getDisplaySize();
		Orientation orientation = resolveOrientation(configuration);
		Density density = Density.fromDpi(resources.getDisplayMetrics().densityDpi);
		return new ResourceKey(language, deviceClass, orientation, density);
	}
	
	/**
	 * A locale language for which Language.fromCode returns null falls back to ENGLISH.
	 */
	private Language resolveLanguage(Configuration configuration) {
		Language language = Language.fromCode(configuration.locale.getLanguage());
		return language != null ? language : Language.ENGLISH;
	}
	
	/**
	 * Any configuration value other than landscape, including an undefined orientation, is treated
	 * as portrait.
	 */
	private Orientation resolveOrientation(Configuration configuration) {
		return configuration.orientation == Configuration.ORIENTATION_LANDSCAPE ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
	}
}
