/*
 * Gives each profile one private SharedPreferences file, named from the profile key, and splits it
 * into namespaces by key prefix: "cache.", "profile.", and one "control.<id>." per control. Each
 * accessor opens the file and wraps it in PrefixedPreferences, which prepends its prefix on every
 * read and write and strips it in getAll, so callers use short keys. The clear methods work on the
 * unwrapped file: one empties every namespace, the other only the cache entries.
 */
package com.dalrovia.droidcontrol;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.dalrovia.app.AppContext;
import com.dalrovia.droidcontrol.config.Profile;
import com.dalrovia.droidcontrol.config.control.ControlConfig;
import com.dalrovia.droidcontrol.resources.ProfileUri;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Persistent values of a specific profile, kept in a separate preferences file per profile and
 * separated by key prefixes.
 *
 */
public class ProfilePreferences {

	private static final Logger logger = LoggerFactory.getLogger("ProfilePreferences");

	/**
	 * Opens the same file as profilePreferencesByName when the URI key equals the profile name;
	 * only the prefix differs.
	 */
	static SharedPreferences cachePreferences(ProfileUri profileUri) {
		SharedPreferences base = openPreferences(profileUri.getKey());
		return new PrefixedPreferences(base, "cache.");
	}

	public static SharedPreferences profilePreferences(Profile profile) {
		return profilePreferencesByName(profile.getName());
	}

	public static SharedPreferences profilePreferencesByName(String profileName) {
		SharedPreferences base = openPreferences(profileName);
		return new PrefixedPreferences(base, "profile.");
	}

	public static SharedPreferences controlPreferences(Profile profile, ControlConfig control) {
		SharedPreferences base = openPreferences(profile.getName());
		// The trailing dot keeps controls apart: prefix "control.1." does not match the keys of
		// control 12, which start with "control.12.".
		return new PrefixedPreferences(base, "control." + control.getId() + ".");
	}

	public static void clearPreferences(String key) {
		SharedPreferences prefs = openPreferences(key);
		// Skips the write when the file is already empty.
		if (!prefs.getAll().isEmpty()) {
			logger.trace("Clearing preferences for {}", key);
			prefs.edit().clear().apply();
		}
	}

	public static void clearCache(String key) {
		SharedPreferences prefs = openPreferences(key);
		if (!prefs.getAll().isEmpty()) {
			logger.trace("Clearing cache preferences for {}", key);
			// Works on the raw keys of the unwrapped file, removing every "cache." entry and
			// applying each removal on its own.
			for (String symbol : prefs.getAll().keySet()) {
				if (symbol.startsWith("cache.")) {
					prefs.edit().remove(symbol).apply();
				}
			}
		}
	}

	private static SharedPreferences openPreferences(String key) {
		// One app-private file per key; for example, key "home" opens profile_home_preferences.
		return AppContext.getContext().getSharedPreferences("profile_" + key + "_preferences", Context.MODE_PRIVATE);
	}

	/**
	 * Every read and write goes through prefixed(), so one wrapper sees only its own namespace of
	 * the shared file.
	 */
	private static final class PrefixedPreferences implements SharedPreferences {

		private final SharedPreferences delegate;
		private final String prefix;

		public PrefixedPreferences(SharedPreferences delegate, String prefix) {
			this.delegate = delegate;
			this.prefix = prefix;
		}

		String prefixed(String key) {
			return prefix + key;
		}

		@Override
		public boolean contains(String key) {
			return delegate.contains(prefixed(key));
		}

		@SuppressLint("CommitPrefEdits")
		@Override
		public Editor edit() {
			return new PrefixedEditor(delegate.edit());
		}

		@Override
		public Map<String, ?> getAll() {
			// Keeps only this namespace's entries and returns them without the prefix in a new
			// map: with prefix "control.7.", "control.7.state" comes back as "state" and
			// "profile.theme" is left out.
			Map<String, ?> all = delegate.getAll();
			HashMap<String, Object> result = new HashMap<String, Object>();
			for (Map.Entry<String, ?> e : all.entrySet()) {
				String keyEntry = e.getKey();
				if (keyEntry.startsWith(prefix)) {
					result.put(keyEntry.substring(prefix.length()), e.getValue());
				}
			}
			return result;
		}

		@Override
		public boolean getBoolean(String key, boolean defaultValue) {
			return delegate.getBoolean(prefixed(key), defaultValue);
		}

		@Override
		public float getFloat(String key, float defaultValue) {
			return delegate.getFloat(prefixed(key), defaultValue);
		}

		@Override
		public int getInt(String key, int defaultValue) {
			return delegate.getInt(prefixed(key), defaultValue);
		}

		@Override
		public long getLong(String key, long defaultValue) {
			return delegate.getLong(prefixed(key), defaultValue);
		}

		@Override
		public String getString(String key, String defaultValue) {
			return delegate.getString(prefixed(key), defaultValue);
		}

		@Override
		public Set<String> getStringSet(String key, Set<String> defaultValues) {
			throw new UnsupportedOperationException("not available in API level 9");
		}

		@Override
		public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
			// Listeners are registered on the whole unwrapped file, so they hear of changes in
			// every namespace and receive the full prefixed keys.
			delegate.registerOnSharedPreferenceChangeListener(listener);
		}

		@Override
		public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
			delegate.unregisterOnSharedPreferenceChangeListener(listener);
		}

		/**
		 * An inner class of the wrapper, so its put and remove methods use the same prefix; commit
		 * and apply go straight to the wrapped editor.
		 */
		private final class PrefixedEditor implements Editor {

			private final Editor delegate;

			public PrefixedEditor(SharedPreferences.Editor delegate) {
				this.delegate = delegate;
			}

			@Override
			public void apply() {
				delegate.apply();
			}

			@Override
			public Editor clear() {
				throw new UnsupportedOperationException("not yet implemented");
			}

			@Override
			public boolean commit() {
				return delegate.commit();
			}

			@Override
			public Editor putBoolean(String key, boolean value) {
				delegate.putBoolean(prefixed(key), value);
				// Returns this editor, so that chained calls keep the prefix.
				return this;
			}

			@Override
			public Editor putFloat(String key, float value) {
				delegate.putFloat(prefixed(key), value);
				return this;
			}

			@Override
			public Editor putInt(String key, int value) {
				delegate.putInt(prefixed(key), value);
				return this;
			}

			@Override
			public Editor putLong(String key, long value) {
				delegate.putLong(prefixed(key), value);
				return this;
			}

			@Override
			public Editor putString(String key, String value) {
				delegate.putString(prefixed(key), value);
				return this;
			}

			@Override
			public Editor putStringSet(String key, Set<String> values) {
				throw new UnsupportedOperationException("not available in API level 9");
			}

			@Override
			public Editor remove(String key) {
				delegate.remove(prefixed(key));
				return this;
			}

		}

	}

}
