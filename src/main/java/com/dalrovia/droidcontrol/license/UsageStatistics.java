/*
 * Collects device, license and per-profile usage data into a single org.b.d object under the keys
 * "meta", "system" and "profiles". build calls the three add helpers in that order on one object.
 * addProfiles loads each listed profile, runs ProfileUsage.create on it and appends
 * describeProfile's result to an org.b.b. A profile that fails with IllegalStateException is
 * logged and left out. The data comes from static state held by LicenseManager, ProfileManager and
 * AppContext.
 */
package com.dalrovia.droidcontrol.license;

import android.os.Build;

import com.dalrovia.app.AppContext;
import com.dalrovia.droidcontrol.ProfileManager;
import com.dalrovia.droidcontrol.config.Profile;
import com.dalrovia.droidcontrol.resources.ProfileResources;
import com.dalrovia.droidcontrol.resources.ProfileUri;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates a JSON structure with usage statistics to send to the license server.
 */
public class UsageStatistics {

    private static final Logger LOG = LoggerFactory.getLogger("UsageStatistics");

    /**
     * UsageStatisticsCheck later reads the "profiles" entry back out of the returned object with
     * its m method.
     */
    public static org.b.d build() {
        org.b.d usage = new org.b.d();
        addMeta(usage);
        addSystemInfo(usage);
        addProfiles(usage);
        return usage;
    }

    // ---------------------------------------------------------------------------------------------
    // System information

    private static void addSystemInfo(org.b.d usage) {
        org.b.d system = new org.b.d();
        system.a("device", Build.MANUFACTURER + " " + Build.MODEL);
        system.a("os", "Android");
        system.a("acVersion", AppContext.getVersionName());
        system.a("osVersion", Build.VERSION.RELEASE);
        // Sends the device key and the numeric code of the current license type.
        system.a("iid", LicenseManager.getDeviceKey());
        system.a("licenseType", LicenseManager.getLicense().getLicenseType().getCode());
        usage.a("system", system);
    }

    // ---------------------------------------------------------------------------------------------
    // Profiles

    private static void addProfiles(org.b.d usage) {
        org.b.b profileStatistics = new org.b.b();
        for (ProfileUri profileUri : ProfileManager.listProfiles()) {

            try {

                Profile profile = ProfileManager.getBundle(profileUri).getProfile();
                // The second argument is the result of countMissingCode; a positive result turns
                // on ProfileUsage's demoMode, which affects matches but is not written into the
                // description.
                ProfileUsage profileUsage = ProfileUsage.create(profile, new ProfileResources(profileUri).countMissingCode(profile));
                profileStatistics.a(describeProfile(profileUsage, profileUri, profile));

            } catch (IllegalStateException e) {

                // Only IllegalStateException, such as the one ProfileUsage throws for an unknown
                // connection type, is caught here; any other exception propagates out of build.
                LOG.warn("Error while analyizing profile.", e);

            }
        }
        usage.a("profiles", profileStatistics);
    }

    // ---------------------------------------------------------------------------------------------
    // Meta information

    private static void addMeta(org.b.d usage) {
        org.b.d meta = new org.b.d();
        // A fixed format version of 1 for the whole structure.
        meta.a("version", 1);
        meta.a("date", formatTimestamp());
        usage.a("meta", meta);
    }

    private static String formatTimestamp() {
        // Locale.US keeps the digits independent of the device language. The time uses the
        // device's default time zone and includes no zone in the output.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        return format.format(new Date());
    }

    private static org.b.d describeProfile(ProfileUsage usage, ProfileUri profileUri, Profile profile) {

        org.b.d profileDescription = new org.b.d();

        // Exactly one listed profile can match the active URI under equals, so at most one entry
        // gets true.
        profileDescription.a("isActive", ProfileManager.getActiveProfileUri().equals(profileUri));
        profileDescription.a("isDemoProfile", profileUri.isBuiltIn());

        profileDescription.a("useGraphicalMenu", usage.isGraphicalMenu());

        // Only some of the counters are reported: the SONOS and JS connection counts, the total
        // counts and the flagged-room count are not included.
        profileDescription.a("knxConnections", usage.getKnxConnections());
        profileDescription.a("irConnections", usage.getIrConnections());
        profileDescription.a("httpConnections", usage.getHttpConnections());
        profileDescription.a("useRemoteConnection", usage.isRemoteConnection());

        profileDescription.a("sections", usage.getSections());
        profileDescription.a("rooms", usage.getRooms());

        profileDescription.a("standardControls", usage.getStandardControls());
        profileDescription.a("multimediaButtons", usage.getMultimediaButtons());
        profileDescription.a("rgbControls", usage.getRgbControls());
        profileDescription.a("ipCameras", usage.getIpCameras());
        profileDescription.a("sipControls", usage.getSipControls());
        profileDescription.a("sceneControls", usage.getSceneControls());

        return profileDescription;
    }

}
