/*
 * Lazily loads one profile from its ProfileUri, accepts it through a signature check or the
 * license rule, and prunes room layouts that don't suit this device. getProfile drives the
 * loading. Right after parsing it seeds the stored labels, allowed themes and navigation mode from
 * the profile, and later reads of these come from the profile preferences rather than the profile.
 * The loaded profile and the ProfileResources instance stay cached in fields until invalidate
 * resets them.
 */
package com.dalrovia.droidcontrol;

import android.content.SharedPreferences;

import com.dalrovia.droidcontrol.config.AppLocale;
import com.dalrovia.droidcontrol.config.DeviceClass;
import com.dalrovia.droidcontrol.config.Language;
import com.dalrovia.droidcontrol.config.LocalizedString;
import com.dalrovia.droidcontrol.config.Orientation;
import com.dalrovia.droidcontrol.config.Profile;
import com.dalrovia.droidcontrol.config.Room;
import com.dalrovia.droidcontrol.config.RoomLayout;
import com.dalrovia.droidcontrol.config.Section;
import com.dalrovia.droidcontrol.config.SheetStyle;
import com.dalrovia.droidcontrol.config.expression2.ConfigParser;
import com.dalrovia.droidcontrol.config.expression2.ExpressionException;
import com.dalrovia.droidcontrol.config.qualifier.ResourceKey;
import com.dalrovia.droidcontrol.license.SignatureVerifier;
import com.dalrovia.droidcontrol.resources.ProfileResources;
import com.dalrovia.droidcontrol.resources.ProfileUri;
import com.dalrovia.util.DeviceUtil;
import com.dalrovia.io.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds a profile and its resources.
 */
public class ProfileBundle {
    private static final Logger log = LoggerFactory.getLogger("ProfileBundle");

    private final ProfileUri profileUri;
    /**
     * Null until getProfile first runs, and again after invalidate.
     */
    private Profile profile;
    private ProfileResources resourceLoader;

    ProfileBundle(ProfileUri profileUri) {
        this.profileUri = profileUri;
    }

    public ProfileUri getProfileUri() {
        return profileUri;
    }

    /**
     * Returns the profile labels. These are the labels stored in the profile preferences or,
     * if none are stored yet, the original labels from the profile.
     */
    public LocalizedString getProfileLabels() {
        // Stored keys are this prefix plus "defaultLanguage", "languages" and "language.<NAME>"
        // for each language.
        final String prefsKey = "label.profile.";

        LocalizedString labels = loadLabels(prefsKey);
        // Null means nothing is stored yet, so the profile's title becomes the stored set, and
        // from then on the preferences win over the profile.
        if (labels == null) {
            Profile profile = getProfile();
            labels = profile.getTitle();

            // Store this label set in the profile preferences
            saveLabels(prefsKey, labels);
        }
        return labels;
    }

    private LocalizedString loadLabels(String key) {
        SharedPreferences preferences = ProfilePreferences.cachePreferences(profileUri);

        LocalizedString labels = null;
        // The default language key is the marker that a label set was stored; without it the
        // method returns null even if other keys exist.
        String defaultLanguage = preferences.getString(key + "defaultLanguage", null);
        if (defaultLanguage != null) {
            Language defaultLanguageEnum = Language.valueOf(defaultLanguage);
            // Starts from an empty value for the default language; the loop then fills in the
            // stored value of every listed language.
            labels = new LocalizedString(defaultLanguageEnum, "", AppLocale.getInstance());
            String languages = preferences.getString(key + "languages", "");
            // The languages entry is a comma list of enum names such as "ENGLISH";
            // Language.valueOf throws IllegalArgumentException for a name that matches no
            // constant.
            for (String language : languages.split(",")) {
                labels.putValue(Language.valueOf(language), preferences.getString(key + "language." + language, ""));
            }
        }
        return labels;
    }

    private void saveLabels(String key, LocalizedString labels) {
        SharedPreferences.Editor editor = ProfilePreferences.cachePreferences(profileUri).edit();
        StringBuilder languages = new StringBuilder();
        // Each entry writes its own value key and appends its enum name to the comma list, so two
        // languages A and B yield languages "A,B" plus two value keys.
        for (Map.Entry<Language,String> entry : labels) {
            Language language = entry.getKey();
            String label = entry.getValue();
            // store label value
            if (languages.length() > 0) {
                languages.append(',');
            }
            languages.append(language.name());
            editor.putString(key + "language." + language.name(), label);
        }
        editor.putString(key + "languages", languages.toString());
        editor.putString(key + "defaultLanguage", labels.getDefaultKey().name());
        // The marker, list and values go out in one editor; apply updates the in-memory
        // preferences at once and writes to disk in the background.
        editor.apply();
    }

    /**
     * Returns a set of color themes to be displayed to the user. The themes are initially set to
     * the list provided by the profile and afterwards read from the profile preferences.
     */
    public Set<String> getAllowedThemes() {
        Set<String> result = loadAllowedThemes();
        // Null means the key was never stored; a stored empty set stays empty and is not reseeded
        // from the profile.
        if (result == null) {
            Profile profile = getProfile();
            // The set from Profile.getAllowedThemes() seeds the stored themes on first use.
            result = profile.getAllowedThemes();
            saveAllowedThemes(result);
        }
        return result;
    }

    private Set<String> loadAllowedThemes() {
        Set<String> allowedThemes = null;
        String allowedThemesString = ProfilePreferences.cachePreferences(profileUri).getString("allowedThemes", null);
        if (allowedThemesString != null) {
            // An empty string encodes the empty set, since splitting it would yield one empty
            // theme name.
            if (allowedThemesString.isEmpty()) {
                allowedThemes = Collections.emptySet();
            } else {
                allowedThemes = new HashSet<String>();
                // For example "dark,light" becomes the set {dark, light}.
                Collections.addAll(allowedThemes, allowedThemesString.split(","));
            }
        }
        return allowedThemes;
    }

    private void saveAllowedThemes(Set<String> allowedThemes) {
        StringBuilder allowedThemesString = new StringBuilder();
        // Joined in the set's iteration order, so the stored order may vary, which loading
        // ignores.
        for (String allowedTheme : allowedThemes) {
            if (allowedThemesString.length() > 0) {
                allowedThemesString.append(',');
            }
            allowedThemesString.append(allowedTheme);
        }
        ProfilePreferences.cachePreferences(profileUri).edit()
                .putString("allowedThemes", allowedThemesString.toString())
                .apply();
    }

    /**
     * Returns the navigation mode. The mode is initially set to the value provided by the profile
     * and afterwards read from the profile preferences.
     */
    public SheetStyle getNavigationMode() {
        SheetStyle result = loadNavigationMode();
        // As with themes, only an absent key reseeds from the profile's layout style.
        if (result == null) {
            Profile profile = getProfile();
            result = profile.getLayoutStyle();

            saveNavigationMode(result);
        }
        return result;
    }

    private SheetStyle loadNavigationMode() {
        SheetStyle result = null;
        String navigationModeString = ProfilePreferences.cachePreferences(profileUri).getString("navigationMode", null);
        if (navigationModeString != null) {
            // SheetStyle.valueOf throws IllegalArgumentException if the stored name matches no
            // constant.
            result = SheetStyle.valueOf(navigationModeString);
        }
        return result;
    }

    private void saveNavigationMode(SheetStyle navigationMode) {
        ProfilePreferences.cachePreferences(profileUri).edit()
                .putString("navigationMode", navigationMode.name())
                .apply();
    }

    public Profile getProfile() {
        // The field is assigned before loadUserSettings, whose getters call getProfile again; that
        // reentrant call returns the cached profile instead of loading a second time.
        if (profile == null) {
            profile = loadProfile();
            loadUserSettings();
        }
        return profile;
    }

    public ProfileResources getResourceLoader(ResourceKey resourceKey) {
        // One instance per bundle; each call resets its display info, so the returned object
        // reflects the key of the latest caller.
        if (resourceLoader == null) {
            resourceLoader = new ProfileResources(profileUri);
        }
        resourceLoader.setDisplayInfo(resourceKey);
        return resourceLoader;
    }

    /**
     * With a signature, validity rests on verification alone and parsing happens only after it
     * passes. Without one, ProfileManager.isConformWithLicense decides. Either failure yields the
     * placeholder profile.
     */
    private Profile loadProfile() {
        // Throws IllegalStateException when profile.a3p is missing or unreadable.
        byte[] profileData = readProfileData();
        // Null when no profile.sig entry exists, which selects the unsigned path below.
        byte[] signatureData = readSignature();
        final Profile profile;
        if (signatureData != null) {
            // A failed verification skips parsing entirely; a passing one can still throw from
            // parseProfile if the data does not parse.
            profile = verifySignature(profileData, signatureData) ? pruneProfile(parseProfile(profileData)) : createInvalidProfile();
        } else {
            // No signature: validate the parsed profile itself
            Profile testParseResult = parseProfile(profileData);
            // A parse error throws before this check, because parseProfile rethrows it instead of
            // returning the placeholder profile.
            if (ProfileManager.isConformWithLicense(testParseResult, profileUri)) {
                profile = pruneProfile(testParseResult);
            } else {
                // No valid profile and no signature available: show invalid profile
                profile = createInvalidProfile();
            }
        }
        return profile;
    }

    private byte[] readProfileData() {
        // read profile data
        byte[] profileData = readFile("profile.a3p");
        if (profileData == null) {
            log.error("Error loading {}", "profile.a3p");
            throw new IllegalStateException();
        }
        return profileData;
    }

    private byte[] readSignature() {
        return readFile("profile.sig");
    }

    /**
     * A missing entry (FileNotFoundException) returns null so callers can treat it as optional;
     * any other I/O error aborts with an IllegalStateException carrying the cause.
     */
    private byte[] readFile(String entryName) {
        byte[] entryData = null;
        try {
            InputStream in = profileUri.openEntry(entryName);
            entryData = FileUtils.readBytes(in);
        } catch (FileNotFoundException e) {
            entryData = null;
        } catch (IOException e) {
            log.error("Error loading {}", entryName, e);
            throw new IllegalStateException(e);
        }
        return entryData;
    }

    private Profile createInvalidProfile() {
        AppLocale currentLocale = AppLocale.getInstance();
        return new Profile(profileUri.getKey(), new LocalizedString(Language.ENGLISH, "Invalid profile", currentLocale), currentLocale);
    }

    private Profile parseProfile(byte[] profileData) {
        try {
            // Both I/O and expression errors become IllegalStateException, so callers see one
            // unchecked failure type.
            return new ConfigParser(AppLocale.getInstance()).parse(new ByteArrayInputStream(profileData));
        } catch (IOException e) {
            log.error("I/O error loading profile", e);
            throw new IllegalStateException(e);
        } catch (ExpressionException e) {
            log.error("Invalid profile", e);
            throw new IllegalStateException(e);
        }
    }

    static boolean verifySignature(byte[] profileData, byte[] signatureData) {
        return SignatureVerifier.verify(profileData, signatureData);
    }

    static Profile pruneProfile(Profile profile) {
        // Keeps, per room, at most one portrait and one landscape layout for the current display
        // size class. It then drops rooms left with no layout and sections left with no room, and
        // returns the same profile after changing it in place.
        DeviceClass deviceClass = DeviceUtil.getDisplaySize();
        // The loops walk copies of the section, room and layout lists while removing through the
        // lists the getters return, which avoids ConcurrentModificationException from removing an
        // element during iteration.
        List<Section> sections = new ArrayList<Section>(profile.getSections());
        for (Section section : sections) {
            ArrayList<Room> rooms = section.getRoomList();
            List<Room> roomList = new ArrayList<Room>(section.getRoomList());
            for (Room room : roomList) {
                ArrayList<RoomLayout> layouts = room.getLayoutList();
                RoomLayout portraitLayout = findRoomLayout(room, deviceClass, Orientation.PORTRAIT);
                RoomLayout landscapeLayout = findRoomLayout(room, deviceClass, Orientation.LANDSCAPE);

                List<RoomLayout> layoutList = new ArrayList<RoomLayout>(room.getLayoutList());
                for (RoomLayout layout : layoutList) {
                    // Comparison is by identity, so a layout survives only if it is the very
                    // object chosen for one orientation; e.g. a room with layouts for sizes S and
                    // T in both orientations keeps just the two S layouts on an S device.
                    if (layout != portraitLayout && layout != landscapeLayout) {
                        log.debug("Removing incompatible room layout {} {} from {}", layout.getOrientation(), layout.getDevice(), room);
                        layouts.remove(layout);
                    }
                }

                // if room has no layouts left => remove that room
                if (room.getLayoutCount() == 0) {
                    log.debug("Removing empty room {}", room);
                    rooms.remove(room);

                    // if deleted room was default room => clear default room
                    if (profile.getDefaultRoom() == room) {
                        profile.setDefaultRoom((Room) null);
                    }
                }
            }

            // if section has no rooms left => delete section
            if (section.getRoomCount() == 0) {
                log.debug("Removing empty section {}", section);
                profile.getSections().remove(section);
            }
        }
        return profile;
    }

    /**
     * Tries the exact size first, then each compatible size in the list's order. The
     * first hit wins, or null if none matches.
     */
    private static RoomLayout findRoomLayout(Room room, DeviceClass displaySize, Orientation orientation) {
        RoomLayout exactRoomLayout = findExactRoomLayout(room, displaySize, orientation);
        if (exactRoomLayout == null) {
            // no exact match found => try the compatible display sizes in order
            List<DeviceClass> compatibleTypes = displaySize.getCompatibleTypes();
            for (DeviceClass compatibleDisplaySize : compatibleTypes) {
                exactRoomLayout = findExactRoomLayout(room, compatibleDisplaySize, orientation);
                if (exactRoomLayout != null) {
                    log.trace("{}: exact match not found for {} ({}); fallback to compatible size {}", room, displaySize, orientation, compatibleDisplaySize);
                    return exactRoomLayout;
                }
            }
            log.trace("{}: no compatible room layout found for {} ({})", room, displaySize, orientation);
            return null;
        }
        return exactRoomLayout;
    }

    private static RoomLayout findExactRoomLayout(Room room, DeviceClass deviceClass, Orientation orientation) {
        // The first layout in list order with matching orientation and device class wins, and
        // pruneProfile then removes any later duplicates.
        for (RoomLayout layout : room.getLayoutList()) {
            if (layout.getOrientation() == orientation && layout.getDevice() == deviceClass) {
                return layout;
            }
        }
        return null;
    }

    /**
     * Each getter stores the profile's value when the preferences hold none, so this call writes
     * the defaults right after loading.
     */
    private void loadUserSettings() {
        // trigger loading of user settings
        getProfileLabels();
        getAllowedThemes();
        getNavigationMode();
    }

    public void invalidate(boolean clearData) {
        // Preferences are addressed by profile name, so nothing is cleared if the profile was
        // never loaded.
        if (this.profile != null) {
            // True calls clearPreferences and false only clearCache; either way both cached fields
            // are reset below, so the next getProfile reads and parses the profile again.
            if (clearData) {
                ProfilePreferences.clearPreferences(profile.getName());
            } else {
                ProfilePreferences.clearCache(profile.getName());
            }
        }
        this.profile = null;
        this.resourceLoader = null;
    }
}
