/*
 * Provides the app's settings screen: a PreferenceActivity whose headers, loaded from XML, each
 * open one nested fragment, and isValidFragment admits only the fragment classes in
 * validFragmentNames. Content views, menus, title and lifecycle calls are forwarded to a lazily
 * created AppCompatDelegate so the screen can show a compat action bar. Fragments call back into
 * the hosting activity through openUrl and restartApp, and restartApp is the common last step
 * after credentials, profile, look-and-feel or language changes. The static appConfig, set in
 * onCreate, is read by the profile fragment when it opens the selection dialog. Three fragments
 * share a base class that keeps list summaries in step with stored values, and the logging
 * fragment reloads recent log entries in a background task on every resume.
 */
package com.dalrovia.droidcontrol.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.v7.app.AppCompatDelegate;
import android.util.DisplayMetrics;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.dalrovia.app.AppContext;
import com.dalrovia.aycontrol.R;
import com.dalrovia.droidcontrol.config.Platform;
import com.dalrovia.droidcontrol.config.AppLocale;
import com.dalrovia.droidcontrol.config.Density;
import com.dalrovia.droidcontrol.config.SheetStyle;
import com.dalrovia.droidcontrol.config.qualifier.ResourceKey;
import com.dalrovia.droidcontrol.ProfileImportResult;
import com.dalrovia.droidcontrol.ProfileManager;
import com.dalrovia.droidcontrol.ProfilePreferences;
import com.dalrovia.droidcontrol.AppSettings;
import com.dalrovia.droidcontrol.Theme;
import com.dalrovia.droidcontrol.license.CredentialsActivity;
import com.dalrovia.droidcontrol.license.License;
import com.dalrovia.droidcontrol.license.LicenseManager;
import com.dalrovia.droidcontrol.resources.ProfileUri;
import com.dalrovia.droidcontrol.service.ProfileTransferService;
import com.dalrovia.util.DeviceUtil;
import com.dalrovia.util.IntentFlags;
import com.dalrovia.util.LogUtil;
import com.dalrovia.util.Permission;
import com.dalrovia.util.PermissionHandler;
import com.dalrovia.util.UiUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.impl.AndroidLogger;

/**
 * Activity for settings.
 */
public class PreferencesActivity extends PreferenceActivity {

    /**
     * Used by LoadLogsTask to record the exception when reading the log fails.
     */
    private static final Logger logger = LoggerFactory.getLogger("PreferencesActivity");
    /**
     * Static so the static nested fragments can pass it to ProfileSelectDialog; each onCreate
     * overwrites it, so it holds the config built by the most recently created instance.
     */
    private static ResourceKey appConfig;
    /**
     * Created on first use by supportDelegate; every forwarding override below goes through that
     * method instead of this field.
     */
    private AppCompatDelegate delegate;

    public static final String logsDialogTag = null;
    /**
     * Whitelist checked by isValidFragment: a fragment class that is not listed here cannot be
     * opened from a header, so a new settings page needs an entry. The abstract base fragment is
     * not listed because it is never shown on its own.
     */
    private static List<String> validFragmentNames = Arrays.asList(
            PreferencesActivity.InfoPreferencesFragment.class.getName(),
            PreferencesActivity.ProfilePreferencesFragment.class.getName(),
            PreferencesActivity.LookAndFeelPreferencesFragment.class.getName(),
            PreferencesActivity.LanguagePreferencesFragment.class.getName(),
            ConnectionPreferencesFragment.class.getName(),
            LoggingPreferencesFragment.class.getName());

    @Override
    public void onBuildHeaders(List<Header> target) {
        // Each header in this XML names a fragment class, which must also appear in
        // validFragmentNames.
        loadHeadersFromResource(R.xml.preference_headers, target);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The delegate's view factory and onCreate run before super.onCreate, as AppCompatDelegate
        // requires, so views inflated later get the compat versions.
        supportDelegate().installViewFactory();
        supportDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Built after super.onCreate from this activity's resources and stored statically for the
        // fragments.
        appConfig = new ActivityHelper(this).createActivityConfig(getResources());
    }

    /**
     * Creates the delegate with no callback on the first call and returns the same instance
     * afterwards, so every lifecycle forward reaches one delegate.
     */
    private AppCompatDelegate supportDelegate() {
        if (delegate == null) {
            delegate = AppCompatDelegate.create(this, null);
        }

        return delegate;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The delegate finishes its own setup only after the framework's onPostCreate has run.
        supportDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    public MenuInflater getMenuInflater() {
        // Menus are inflated by the delegate, the same object that holds the content views.
        return supportDelegate().getMenuInflater();
    }

    @Override
    public void setContentView(final int layoutResId) {
        // All setContentView and addContentView variants go to the delegate, which places the
        // views inside its own decor beneath the compat action bar.
        supportDelegate().setContentView(layoutResId);
    }

    @Override
    public void setContentView(final View view) {
        supportDelegate().setContentView(view);
    }

    @Override
    public void setContentView(final View view, final ViewGroup.LayoutParams params) {
        supportDelegate().setContentView(view, params);
    }

    @Override
    public void addContentView(final View view, final ViewGroup.LayoutParams params) {
        supportDelegate().addContentView(view, params);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        supportDelegate().onPostResume();
    }

    @Override
    protected void onTitleChanged(final CharSequence title, final int color) {
        super.onTitleChanged(title, color);
        // Keeps the compat action bar title in step with the framework title.
        supportDelegate().setTitle(title);
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        supportDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onStop() {
        super.onStop();
        supportDelegate().onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        supportDelegate().onDestroy();
    }

    @Override
    public void invalidateOptionsMenu() {
        // Menu invalidation is routed to the delegate instead of the framework activity.
        supportDelegate().invalidateOptionsMenu();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Action bar visibility is reapplied on every resume through the delegate.
        UiUtils.setActionBarVisible(supportDelegate());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (up) item closes this screen; any other item goes to the superclass, whose
        // result is returned as is.
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // The framework asks this before it instantiates a fragment by class name; returning false
        // for a name outside the whitelist stops that fragment from loading.
        return validFragmentNames.contains(fragmentName);
    }

    public void openUrl(String url) {
        // The URI scheme picks the app that handles the view intent, so the tel: string built by
        // the info fragment goes to a dialer and the http links go to a browser.
        Uri uri = Uri.parse(url);
        Intent myIntent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(myIntent);
    }

    private void restartApp() {
        // Starts MainActivity with the restart flags from IntentFlags, then finishes this screen.
        // Fragments call it after any change that must take effect from app start.
        Intent mStartActivity = new Intent(AppContext.getContext(), MainActivity.class);
        mStartActivity.setFlags(IntentFlags.getRestartFlags(true));
        startActivity(mStartActivity);
        finish();
    }


    /**
     * Info page: shows version, license type and the sales partner's contact details from the
     * current license, and wires each entry to an intent or link.
     */
    public static class InfoPreferencesFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.info_preferences);

            // Summaries and listeners are attached only after the XML is inflated. The
            // findPreference results are used without a null check, so every key looked up below
            // must exist in info_preferences.
            populatePreferences();
        }

        private void populatePreferences() {
            findPreference(getString(R.string.info_version)).setSummary(AppContext.getVersionName());
            findPreference(getString(R.string.info_license)).setSummary(LicenseManager.getLicenseTypeName(getActivity()));
            findPreference(getString(R.string.info_credentials)).setOnPreferenceClickListener(new OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Request code 1 is the value onActivityResult checks to detect a finished
                    // credentials screen.
                    startActivityForResult(new Intent(AppContext.getContext(), CredentialsActivity.class), 1);
                    return true;
                }
            });

            // The license supplies the partner name, email and phone used as summaries; the email
            // and phone are captured as final locals for the click listeners.
            final License license = LicenseManager.getLicense();
            findPreference(getString(R.string.info_support_name)).setSummary(license.getSalesPartnerName());

            Preference emailPreference = findPreference(getString(R.string.info_support_email));
            final String email = license.getSalesPartnerEmail();
            emailPreference.setSummary(email);
            emailPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // SENDTO with a mailto URI goes to mail apps and fills in the partner's email
                    // as the recipient.
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null));
                    startActivity(intent);
                    return true;
                }
            });

            Preference phonePreference = findPreference(getString(R.string.info_support_phone));
            final String phone = license.getSalesPartnerPhone();
            phonePreference.setSummary(phone);
            // The trimmed number gets a tel: prefix before it reaches openUrl; for example " 123 "
            // becomes "tel:123".
            phonePreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    ((PreferencesActivity) getActivity()).openUrl("tel:" + phone.trim());
                    return true;
                }
            });

            findPreference(getString(R.string.info_intro_aycontrol)).setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(AppContext.getContext(), IntroActivity.class);
                    startActivity(intent);
                    return true;
                }
            });

            findPreference(getString(R.string.info_intro_ecopilot)).setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(AppContext.getContext(), EcoPilotTeaserActivity.class);
                    startActivity(intent);
                    return true;
                }
            });

            // The homepage, social page and privacy policy entries each pass a fixed address to
            // the activity's openUrl.
            findPreference(getString(R.string.info_homepage)).setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    ((PreferencesActivity) getActivity()).openUrl("http://www.vendor.example");
                    return true;
                }
            });

            findPreference(getString(R.string.info_facebook)).setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    ((PreferencesActivity) getActivity()).openUrl("https://m.facebook.com/pages/YOUR_PAGE_ID");
                    return true;
                }
            });

            findPreference(getString(R.string.info_privacy_policy)).setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    ((PreferencesActivity) getActivity()).openUrl("https://www.iubenda.com/privacy-policy/YOUR_POLICY_ID");
                    return true;
                }
            });
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Only an OK result from request 1 has an effect. The transfer service is stopped and
            // ProfileManager disabled before restartApp, so neither is still running when the app
            // starts again.
            if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
                ProfileTransferService.stop();
                ProfileManager.setEnabled(false);
                ((PreferencesActivity) getActivity()).restartApp();
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Profile page: switch or delete profiles through a selection dialog, open the profile loader,
     * or import a profile file chosen in a file picker.
     */
    public static class ProfilePreferencesFragment extends PreferenceFragment {

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.profile_preferences);
            Preference activeProfilePref = findPreference(getString(R.string.profiles_active_profile));

            // The summary is set once at creation from the active profile's name.
            activeProfilePref.setSummary(ProfileManager.getActiveProfile().getName());
            activeProfilePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The dialog receives the currently active profile URI and the activity's
                    // shared appConfig.
                    ProfileSelectDialog profileSelectDialog = new ProfileSelectDialog(getActivity(), ProfileManager.getActiveProfileUri(), appConfig);
                    profileSelectDialog.showDialog(new ProfileSelectDialog.ProfileActionListener() {
                        @Override
                        public void onSelect(ProfileUri uri) {
                            // A selected profile becomes active and the app restarts so that it is
                            // loaded from the start.
                            ProfileManager.setActiveProfileUri(uri);
                            ((PreferencesActivity) getActivity()).restartApp();
                        }

                        @Override
                        public void onDelete(ProfileUri uri) {
                            // Deleting only removes the profile; no restart follows.
                            ProfileManager.deleteProfile(uri);
                        }
                    });
                    return true;
                }
            });

            findPreference(getString(R.string.profiles_import)).setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    startActivity(new Intent(AppContext.getContext(), ProfileLoaderActivity.class));
                    return true;
                }
            });

            findPreference(getString(R.string.profiles_load_file)).setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent getFileIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    getFileIntent.setType("*/*");

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        putMimeTypes(getFileIntent);
                    }

                    try {
                        startActivityForResult(getFileIntent, 2);
                    } catch (ActivityNotFoundException e) {
                        UiUtils.showToast(getActivity(), R.string.profile_preferences_error_no_open_file_app, Toast.LENGTH_LONG);
                    }

                    return true;
                }

                // Marked for KitKat because EXTRA_MIME_TYPES needs that API level; the caller
                // checks SDK_INT before it calls this.
                @TargetApi(Build.VERSION_CODES.KITKAT)
                private void putMimeTypes(Intent getFileIntent) {
                    getFileIntent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"file/a3z", "application/a3z", "application/x-zip"});
                }
            });
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // For an OK result from request 2, the picked URI is imported. On success the new
            // profile becomes active, a toast confirms it and the app restarts. On failure a
            // dialog shows the import's error code. The superclass is called for every result.
            if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
                Uri selectedFile = data.getData();
                ProfileImportResult importResult = ProfileManager.importUri(selectedFile);
                if (importResult.isSuccess()) {
                    ProfileManager.setActiveProfileUri(importResult.getProfileUri());
                    UiUtils.showToast(getActivity(), getString(R.string.profile_imported_successfully), Toast.LENGTH_SHORT);
                    ((PreferencesActivity) getActivity()).restartApp();
                } else {
                    UiUtils.showMessageDialog(getActivity(), R.string.error_importing_profile_title, importResult.getErrorCode());
                }
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Shows the chosen entry of each list preference as its summary and refreshes it whenever a
     * value of the screen changes. Listens only while the screen is in front.
     */
    public static abstract class RefreshSummaryPreferencesFragment extends PreferenceFragment
            implements SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * Each top-level preference gets its summary refreshed before the listener is registered;
         * preferences nested inside a category are not reached by this loop. Registration here,
         * paired with removal in onPause, limits updates to while the screen is in front.
         */
        @Override
        public void onResume() {
            super.onResume();
            PreferenceScreen screen = getPreferenceScreen();
            if (screen != null) {
                for (int i = 0; i < screen.getPreferenceCount(); i++) {
                    updateSummary(screen.getPreference(i));
                }
            }
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            // The listener is removed before super.onPause, so no change callbacks arrive while
            // the fragment is paused.
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // findPreference returns null for a key that is not on this screen; the instanceof
            // test in updateSummary is false for null, so such keys are ignored.
            updateSummary(findPreference(key));
        }

        /**
         * Subclasses override this to add behaviour or replace the summary format. getEntry is the
         * label that belongs to the current value.
         */
        protected void updateSummary(Preference preference) {
            if (preference instanceof ListPreference) {
                preference.setSummary(((ListPreference) preference).getEntry());
            }
        }
    }

    /**
     * Mirrors theme, background, font size and the graphical menu toggle between this screen's
     * shared preferences and the active profile's own preferences, and offers a restart after each
     * change.
     */
    public static class LookAndFeelPreferencesFragment extends RefreshSummaryPreferencesFragment {

        /**
         * Preference keys resolved from string resources in onCreate.
         */
        private String themeKey;
        private String backgroundKey;
        private String fontSizeKey;
        private String graphicalMenuKey;
        /**
         * The active profile's preference store, opened by the profile URI's key in onCreate.
         */
        private SharedPreferences themePrefs;
        /**
         * Fallback values used when a changed key is missing while it is copied back to
         * themePrefs.
         */
        private String defaultAlpha;
        private String defaultFontSize;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            this.themeKey = getString(R.string.look_and_feel_theme);
            this.backgroundKey = getString(R.string.look_and_feel_background);
            this.fontSizeKey = getString(R.string.look_and_feel_font_size);
            this.graphicalMenuKey = getString(R.string.look_and_feel_graphical_menu);
            this.defaultAlpha = getString(R.string.default_alpha);
            this.defaultFontSize = getString(R.string.default_font_size);
            // Settings are kept per profile, so each profile keeps its own look and feel.
            this.themePrefs = ProfilePreferences.profilePreferencesByName(ProfileManager.getActiveProfileUri().getKey());

            addPreferencesFromResource(R.xml.look_and_feel_preferences);
            // Runs after inflation because it casts findPreference results. It runs in onCreate,
            // before onResume registers the listener, so its writes do not trigger the restart
            // dialog.
            applyStoredValues();


            Preference menuPreference = findPreference(getString(R.string.look_and_feel_graphical_menu));
            // The graphical menu toggle is removed from the screen unless the active profile's
            // navigation mode is TILES.
            if (ProfileManager.getBundle(ProfileManager.getActiveProfileUri()).getNavigationMode() != SheetStyle.TILES) {
                getPreferenceScreen().removePreference(menuPreference);
            }

        }

        private void applyStoredValues() {
            // Copies each value the profile store holds into the screen's shared preferences and
            // into its widget; keys absent from the profile store leave the screen's current
            // values. All edits are applied once at the end.
            SharedPreferences.Editor editor = getPreferenceScreen().getSharedPreferences().edit();

            String themeValue = themePrefs.getString(themeKey, null);
            if (themeValue != null) {
                editor.putString(themeKey, themeValue);
                ((ListPreference) findPreference(themeKey)).setValue(themeValue);
            }

            String backgroundValue = themePrefs.getString(backgroundKey, null);
            if (backgroundValue != null) {
                editor.putString(backgroundKey, backgroundValue);
                ((ListPreference) findPreference(backgroundKey)).setValue(backgroundValue);
            }

            String fontSizeValue = themePrefs.getString(fontSizeKey, null);
            if (fontSizeValue != null) {
                editor.putString(fontSizeKey, fontSizeValue);
                ((ListPreference) findPreference(fontSizeKey)).setValue(fontSizeValue);
            }

            // Booleans have no null sentinel, so contains decides presence; the default true is
            // never used once contains is true.
            if (themePrefs.contains(graphicalMenuKey)) {
                boolean menuEnabled = themePrefs.getBoolean(graphicalMenuKey, true);
                editor.putBoolean(graphicalMenuKey, menuEnabled);
                ((CheckBoxPreference) findPreference(graphicalMenuKey)).setChecked(menuEnabled);
            }
            editor.apply();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // The superclass refreshes the summary first; the new value is then written back to
            // the profile store under the same key.
            super.onSharedPreferenceChanged(sharedPreferences, key);

            if (key.equals(themeKey)) {
                // The fallback passed to each getString or getBoolean is used only if the key has
                // no value in the screen's preferences.
                themePrefs.edit().putString(themeKey, sharedPreferences.getString(themeKey, Theme.POLISHED.name())).apply();
            } else if (key.equals(backgroundKey)) {
                themePrefs.edit().putString(backgroundKey, sharedPreferences.getString(backgroundKey, defaultAlpha)).apply();
            } else if (key.equals(fontSizeKey)) {
                themePrefs.edit().putString(fontSizeKey, sharedPreferences.getString(fontSizeKey, defaultFontSize)).apply();
            } else if (key.equals(graphicalMenuKey)) {
                themePrefs.edit().putBoolean(graphicalMenuKey, sharedPreferences.getBoolean(graphicalMenuKey, true)).apply();
            }
            // Every change reported while this screen listens, whatever its key, asks whether to
            // restart; the dialog is skipped when the fragment has no activity, and confirming
            // calls restartApp.
            final PreferencesActivity activity = (PreferencesActivity) getActivity();
            if (activity != null) {
                UiUtils.showConfirmDialog(activity, R.string.dialog_title_restart, R.string.dialog_message_restart, R.string.yes, R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (activity != null) {
                                    activity.restartApp();
                                }
                            }
                        }
                );
            }
        }

        @Override
        public void onDetach() {
            super.onDetach();
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    /**
     * Language page: when the chosen language differs from the locale in use, asks to restart and
     * then applies the new locale to the app resources.
     */
    public static class LanguagePreferencesFragment extends RefreshSummaryPreferencesFragment {

        private String languageKey;
        /**
         * The locale in use; it starts as AppLocale's locale and changes only when a switch is
         * confirmed.
         */
        private Object currentLocale;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.language_preferences);
            this.currentLocale = AppLocale.getInstance().getLocale();
            this.languageKey = getString(R.string.language);
        }

        @Override
        protected void updateSummary(Preference preference) {
            // updateSummary also runs for each preference on every resume, so switchLanguage is
            // reached then too; its equality check prevents a dialog when the stored choice
            // already matches currentLocale.
            super.updateSummary(preference);
            if (preference != null && preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                if (listPreference.getKey().equals(languageKey)) {
                    switchLanguage(listPreference.getEntry().toString(), listPreference.getValue());
                }
            }
        }

        /**
         * Synchronized and guarded by isAdded and a resources check, so nothing happens once the
         * fragment is detached. A null or "auto" code maps to the device default locale; any other
         * code, such as "de", becomes new Locale("de").
         */
        private synchronized void switchLanguage(final String name, final String languageCode) {
            if (!isAdded()) {
                return;
            }
            final Resources resources = getResources();
            if (resources == null) {
                return;
            }
            final Locale selectedLocale;
            if (languageCode == null || languageCode.equals("auto")) {
                selectedLocale = Locale.getDefault();
            } else {
                selectedLocale = new Locale(languageCode);
            }

            final Configuration configuration = resources.getConfiguration();
            // No dialog is shown when the selected locale equals the one in use.
            if (currentLocale.equals(selectedLocale)) {
                return;
            }

            // The message names the chosen entry label. Choosing later keeps the stored preference
            // but leaves the configuration and currentLocale unchanged.
            UiUtils.showConfirmDialog(getActivity(), getString(R.string.dialog_title_switch_language), String.format(getString(R.string.dialog_message_switch_language_format_string), name),
                    getString(R.string.restart), getString(R.string.later), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            currentLocale = selectedLocale;
                            // The configuration captured before the dialog is changed in place and
                            // written back with updateConfiguration before the restart.
                            configuration.locale = selectedLocale;
                            DisplayMetrics dm = resources.getDisplayMetrics();
                            resources.updateConfiguration(configuration, dm);
                            ((PreferencesActivity) getActivity()).restartApp();
                        }
                    }
            );
        }

    }

    /**
     * Connection page: each list preference shows a fixed label followed by its chosen entry as
     * the summary.
     */
    public static class ConnectionPreferencesFragment extends RefreshSummaryPreferencesFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.connection_preferences);
        }

        @Override
        protected void updateSummary(Preference preference) {
            // Replaces the base summary without calling super: any list preference gets the label
            // string, a space and the entry, for example "<label> 20" for entry "20". isAdded
            // guards getString, which needs an attached fragment.
            if (isAdded() && preference != null && preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                String key = getString(R.string.preference_packets_per_second_summary);
                listPreference.setSummary(key + " " + listPreference.getEntry());
            }
        }
    }

    /**
     * Logging page: toggles file logging, views, sends and deletes logs. The cached log lines from
     * LoadLogsTask decide whether sending is enabled and are the content written for sending.
     */
    public static class LoggingPreferencesFragment extends PreferenceFragment {

        /**
         * Filled by LoadLogsTask, written to a file when logs are sent, and cleared when logs are
         * deleted.
         */
        private final ArrayList<String> logLines = new ArrayList<String>();
        private ProgressDialog loadingDialog;
        private Preference sendLogsPreference;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.logging_preferences);
            CheckBoxPreference enableLogging = (CheckBoxPreference) findPreference(this.getString(R.string.logging_logging_enabled));
            boolean loggingEnabled = AndroidLogger.getLoggingPreference();
            // The box shows checked only when logging is enabled and the storage permission is
            // granted. The permission is requested on each creation if it is missing.
            enableLogging.setChecked(loggingEnabled && hasStoragePermission());
            requestStoragePermission();
            enableLogging.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Turning logging on without mounted external storage shows an error and
                    // forces the value to false. The permission request runs on every attempt to
                    // turn logging on.
                    boolean isChecked = (Boolean) newValue;
                    if (isChecked) {
                        if (!isStorageMounted()) {
                            showLogError();
                            isChecked = false;
                        }
                        requestStoragePermission();
                    }

                    // The checkbox takes the new value only if it was not corrected; the stored
                    // logging flag is the possibly corrected isChecked.
                    AndroidLogger.setLoggingPreference(isChecked);
                    return isChecked == (Boolean) newValue;
                }
            });

            findPreference(getString(R.string.logging_view_logs)).setOnPreferenceClickListener(new OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The log dialog is shown only while the fragment has an activity.
                    Activity activity = getActivity();
                    if (activity != null) {
                        DialogFragment dialog = new LogDialog();
                        dialog.show(activity.getFragmentManager(), logsDialogTag);
                    }
                    return true;
                }
            });

            this.sendLogsPreference = findPreference(getString(R.string.logging_send_logs));
            this.sendLogsPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The report is built first so it can still be copied to the clipboard if the
                    // log file cannot be created.
                    final String report = buildReport();

                    Uri uri = null;
                    try {
                        // A null URI is treated like a write failure: a toast is shown, the report
                        // goes to the clipboard, and no email is started.
                        uri = LogUtil.createLogFileUri(logLines);
                        if (uri == null) {
                            throw new IOException("Log file could not be created.");
                        }
                    } catch (IOException e) {
                        UiUtils.showToast(getActivity(), getString(R.string.message_could_not_open_mail_app), Toast.LENGTH_LONG);
                        LogUtil.copyToClipboard(getActivity(), report);
                        return true;
                    }

                    // The email carries the log file URI and the report as its text.
                    LogUtil.sendLogByEmail(PreferencesActivity.LoggingPreferencesFragment.this.getActivity(), uri, report);
                    return true;
                }
            });

            findPreference(getString(R.string.logging_delete_logs)).setOnPreferenceClickListener(new OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Activity activity = getActivity();
                    if (activity != null) {
                        UiUtils.showConfirmDialog(activity, R.string.logging_preferences_confirm_delete_title, R.string.logging_preferences_confirm_delete_message,
                                R.string.yes, R.string.no, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // After confirmation the log files are deleted, sending is
                                        // disabled and the cached lines are cleared, so nothing
                                        // removed from disk can still be sent.
                                        AndroidLogger.deleteLogFiles();
                                        if (PreferencesActivity.LoggingPreferencesFragment.this.sendLogsPreference != null) {
                                            PreferencesActivity.LoggingPreferencesFragment.this.sendLogsPreference.setEnabled(false);
                                        }
                                        PreferencesActivity.LoggingPreferencesFragment.this.logLines.clear();
                                    }
                                });
                    }
                    return true;
                }
            });
        }

        private void requestStoragePermission() {
            // Asks only when the permission is missing; the result is not waited for here.
            if (!hasStoragePermission()) {
                PermissionHandler.requestPermissions(getActivity(), Permission.WRITE_EXTERNAL_STORAGE);
            }
        }

        private boolean hasStoragePermission() {
            return PermissionHandler.hasPermission(Permission.WRITE_EXTERNAL_STORAGE);
        }

        @Override
        public void onResume() {
            super.onResume();
            // A new task runs on every resume, so the cached lines and the send entry reflect the
            // log as it is when the screen comes back; its constructor builds the progress dialog.
            new LoadLogsTask(36864).execute();
        }

        private boolean isStorageMounted() {
            // The string compared here is the value of Environment.MEDIA_MOUNTED.
            return Environment.getExternalStorageState().equals("mounted");
        }


        private void showLogError() {
            UiUtils.showMessageDialog(getActivity(), R.string.cancel, R.string.message_error_log);
        }

        /**
         * The report has a prompt for the user's description, blank lines and a notice, then one
         * "name: value" line each for app version, device, platform and release, display size,
         * display density, packets per second and the wait-for-confirmation setting.
         */
        protected String buildReport() {
            String report = this.getString(R.string.message_enter_problem_description);
            report += "\n\n\n";
            report += this.getString(R.string.please_dont_modify);
            report += "App version: " + AppContext.getVersionName() + "\n";
            report += "Device: " + Build.MANUFACTURER + " " + Build.MODEL + "\n";
            report += "Platform: " + Platform.ANDROID.name() + " " + Build.VERSION.RELEASE + "\n";
            report += "Display size: " + DeviceUtil.getDisplaySize().name() + "\n";
            // The raw densityDpi is mapped to a Density constant, whose name is written to the
            // report.
            report += "Display density: " + Density.fromDpi(AppContext.getResources().getDisplayMetrics().densityDpi).name() + "\n";
            report += "Packets per second: " + AppSettings.getPacketsPerSecond() + "\n";
            report += "Wait for confirmation: " + AppSettings.isWaitForConfirmation() + "\n";
            return report;
        }

        /**
         * Reads up to maxEntries recent log lines off the main thread and reports the result on
         * the main thread. readError is written in doInBackground and read in onPostExecute, which
         * AsyncTask runs in order.
         */
        private class LoadLogsTask extends AsyncTask<Void, Void, List<String>> {
            private final int maxEntries;
            private IOException readError;

            public LoadLogsTask(int maxEntries) {
                this.maxEntries = maxEntries;
                // The dialog is created in the constructor, which runs on the main thread in
                // onResume, and is shown in onPreExecute.
                PreferencesActivity.LoggingPreferencesFragment.this.loadingDialog = new ProgressDialog(PreferencesActivity.LoggingPreferencesFragment.this.getActivity());
                PreferencesActivity.LoggingPreferencesFragment.this.loadingDialog.setMessage(PreferencesActivity.LoggingPreferencesFragment.this.getString(R.string.message_loading_logs));
            }

            @Override
            protected void onPreExecute() {
                PreferencesActivity.LoggingPreferencesFragment.this.loadingDialog.show();
            }

            @Override
            protected List<String> doInBackground(Void... voids) {
                // This local shadows the fragment's logLines field; it stays null when reading
                // fails.
                List<String> logLines = null;
                try {
                    logLines = AndroidLogger.getLastLogEntries(this.maxEntries);
                } catch (IOException e) {
                    this.readError = e;
                }
                return logLines;
            }

            @Override
            protected void onPostExecute(List<String> logLines) {
                // onPostExecute runs on the main thread, so showLogs may touch the dialog and the
                // preferences.
                showLogs(logLines);
            }

            protected void showLogs(List<String> logLines) {
                // The dialog is dismissed only if it is still showing.
                if (PreferencesActivity.LoggingPreferencesFragment.this.loadingDialog != null && PreferencesActivity.LoggingPreferencesFragment.this.loadingDialog.isShowing()) {
                    PreferencesActivity.LoggingPreferencesFragment.this.loadingDialog.dismiss();
                }

                // On a read error the cached lines and the send entry keep their previous state.
                if (this.readError != null) {
                    UiUtils.showErrorDialog(PreferencesActivity.LoggingPreferencesFragment.this.getActivity(), R.string.error_reading_log);
                    PreferencesActivity.logger.error("Error reading log.", this.readError);
                } else {
                    // The cached lines are replaced with the new ones. Sending is enabled only
                    // when at least one line was read, so an empty log leaves the send entry
                    // disabled.
                    PreferencesActivity.LoggingPreferencesFragment.this.logLines.clear();
                    PreferencesActivity.LoggingPreferencesFragment.this.logLines.addAll(logLines);
                    if (PreferencesActivity.LoggingPreferencesFragment.this.sendLogsPreference != null) {
                        PreferencesActivity.LoggingPreferencesFragment.this.sendLogsPreference.setEnabled(logLines.size() > 0);
                    }
                }
            }
        }
    }
}
