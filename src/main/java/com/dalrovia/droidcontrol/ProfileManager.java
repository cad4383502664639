/*
 * Installs profile bundles and keeps one profile active at a time. Each import path (SD card file,
 * content URI, asset or raw stream) extracts the zip into a private temporary directory and hands
 * it to importBundleFile, which validates it and moves it into the profile directory. Parsed
 * bundles are cached per ProfileUri, and activation compares cached instances by identity.
 * activate() drops the current bundle and builds a new realm on the caller's thread, while the old
 * realm is destroyed on a worker thread. activeBundle and activeRealm are static fields shared
 * with that worker; the synchronized methods and the cleanup task lock on the class.
 */
package com.dalrovia.droidcontrol;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import com.dalrovia.app.AppContext;
import com.dalrovia.connection2.ConnectionErrorHandler;
import com.dalrovia.droidcontrol.config.AppLocale;
import com.dalrovia.droidcontrol.config.Profile;
import com.dalrovia.droidcontrol.config.expression2.ConfigParser;
import com.dalrovia.droidcontrol.config.expression2.ExpressionException;
import com.dalrovia.droidcontrol.license.License;
import com.dalrovia.droidcontrol.license.LicenseManager;
import com.dalrovia.droidcontrol.license.ProfileUsage;
import com.dalrovia.droidcontrol.proto.Realm;
import com.dalrovia.droidcontrol.proto.RealmManager;
import com.dalrovia.droidcontrol.resources.ProfileResources;
import com.dalrovia.droidcontrol.resources.ProfileUri;
import com.dalrovia.droidcontrol.service.ProfileTransferService;
import com.dalrovia.droidcontrol.sip.SipAccounts;
import com.dalrovia.io.FileUtils;
import com.dalrovia.io.StreamUtils;
import com.dalrovia.util.Permission;
import com.dalrovia.util.PermissionHandler;
import com.dalrovia.util.UiUtils;
import com.dalrovia.zip.ZipExtractor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages profiles: imports bundles, tracks the active profile and its realm.
 *
 */
public class ProfileManager {

	private static final Logger logger = LoggerFactory.getLogger("ProfileManager");

	private static ProfileBundle activeBundle;
	private static Realm activeRealm;

	/**
	 * Cache of profile bundles by URI.
	 */
	private static final HashMap<ProfileUri, ProfileBundle> bundles = new HashMap<ProfileUri, ProfileBundle>();

	/**
	 * Only stored and returned through setEnabled and isEnabled; starts false.
	 */
	private static boolean enabled;

    static {
        enabled = false;
    }

	/**
	 * Set by a screen that is about to start another screen of the app (or is being recreated),
	 * so that its next pause keeps the profile active. One-shot: the pause that sees it clears it.
	 */
	private static boolean keepActive;

	/**
	 * Set when MainActivity is started from a push notification.
	 */
	private static boolean startedFromPush;

	/**
	 * Single shared instance; its answer is computed from the current licence on every call, so it
	 * follows licence changes without being rebuilt.
	 */
	private static final Setup setup = new Setup();

	/**
	 * Pending while the licence does not include the scheduler; the room screens then show the
	 * scheduler teaser instead of the schedule.
	 */
	public static final class Setup {

		public boolean isPending() {
			return !LicenseManager.getLicense().isUseScheduler();
		}
	}

	/**
	 * Runs on a worker thread: destroys the realm that was active when the cleanup was started,
	 * and clears the reference only if no newer realm has replaced it meanwhile. deactivate()
	 * clears activeBundle first, so isRealmRunning() already reports false while teardown is
	 * pending.
	 */
	private static class ProfileCleanupTask extends AsyncTask<Void, Void, Void> {

		private final Realm realm;

		ProfileCleanupTask(Realm realm) {
			this.realm = realm;
		}

		@Override
		protected Void doInBackground(Void... params) {
			RealmManager.destroyRealm(realm);
			// Shares the lock with activateBundle. If a new realm was created while this one was
			// being destroyed, the identity check leaves the new one in place.
			synchronized (ProfileManager.class) {
				if (activeRealm == realm) {
					activeRealm = null;
				}
			}
			return null;
		}

	}

	/**
	 * Imports every ".a3z" file in the "aycontrol" directory on external storage and returns
	 * {imported, failed}. Returns {0, 0} when the permission is missing, storage is not mounted or
	 * the directory is absent. Imported files are deleted; failed ones stay and show a toast.
	 */
	public static int[] importFromSdCard() {
		if (!PermissionHandler.hasPermission(Permission.WRITE_EXTERNAL_STORAGE)) {
			return new int[]{0, 0};
		}
		String path = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(path)) {
			logger.debug("SD card not mounted");
			return new int[]{0, 0};
		}
		File externalStorage = Environment.getExternalStorageDirectory();
		File importDir = new File(externalStorage, "aycontrol");
		if (!importDir.isDirectory()) {
			logger.debug("Import directory {} does not exist", importDir);
			return new int[]{0, 0};
		}
		int imported = 0;
		int n = 0;
		File[] bundles = importDir.listFiles();
		if (bundles != null) {
			for (File bundleFile : bundles) {
				// Only the extension is checked; other files in the directory are ignored and not
				// counted.
				if (bundleFile.getName().endsWith(".a3z")) {
					n++;
					logger.debug("Importing bundle {}...", bundleFile);
					ProfileImportResult result = importFile(bundleFile);
					if (result.isSuccess()) {
						imported++;
						logger.debug("Deleting {} from SD card...", bundleFile.getName());
						if (!bundleFile.delete()) {
							logger.warn("Bundle {} could not be deleted", bundleFile);
						}
					} else {
						UiUtils.showToast(AppContext.getContext(),
								AppContext.getContext().getResources().getString(result.getErrorCode()),
								Toast.LENGTH_SHORT);
					}
				}
			}
		}
		// n counts every .a3z file seen, so n - imported is the number of failures; for example, 5
		// found with 3 imported gives {3, 2}.
		return new int[]{imported, n - imported};
	}

	public static ProfileImportResult importStream(InputStream in) {
		// One shared temporary parent; each import extracts into its own random subdirectory.
		File tmpdir = AppContext.getContext().getDir("tempimport", Context.MODE_PRIVATE);
		try {
			File tmp = new File(tmpdir, UUID.randomUUID().toString());
			new ZipExtractor().extract(in, tmp);
			// On success importBundleFile has already renamed the extracted tree into the profile
			// directory, so the cleanup below removes only what is left; on any failure it deletes
			// the extracted copy.
			return importBundleFile(tmp);
		} catch (IOException e) {
			logger.warn("Error importing profile bundle", e);
			return new ProfileImportResult(ProfileImportResult.ImportError.IO_ERROR);
		} catch (ExpressionException e) {
			logger.warn("Error importing profile bundle", e);
			return toImportResult(e);
		} finally {
			FileUtils.deleteRecursively(tmpdir);
		}
	}

	private static ProfileImportResult toImportResult(ExpressionException e) {
		switch (e.getKind()) {
			case UNSUPPORTED_VERSION:
				return new ProfileImportResult(ProfileImportResult.ImportError.UNSUPPORTED_PROFILE_VERSION);
			case UNSPECIFIED:
				return new ProfileImportResult(ProfileImportResult.ImportError.INVALID_PROFILE_DATA);
			default:
				// Any other kind is not expected here and surfaces as IllegalStateException rather
				// than as a result.
				throw new IllegalStateException();
		}
	}

	public static ProfileImportResult importFile(File bundle) {
		try {
			InputStream in = new FileInputStream(bundle);
			try {
				ProfileImportResult importResult = importStream(in);
				if (importResult.isSuccess()) {
					// Only this file-based path notifies the transfer service; imports from URIs,
					// assets or plain streams do not.
					ProfileTransferService.onProfileImported();
				}
				return importResult;
			} finally {
				in.close();
			}
		} catch (IOException e) {
			logger.warn("Error importing profile bundle", e);
			return new ProfileImportResult(ProfileImportResult.ImportError.IO_ERROR);
		}
	}

	public static ProfileImportResult importUri(Uri uri) {
		try {
			ContentResolver contentResolver = AppContext.getContext().getContentResolver();
			InputStream in = contentResolver.openInputStream(uri);
			try {
				return importStream(in);
			} finally {
				// openInputStream may return null, so only an opened stream is closed.
				if (in != null) {
					in.close();
				}
			}
		} catch (IOException e) {
			logger.warn("Error importing profile bundle", e);
			return new ProfileImportResult(ProfileImportResult.ImportError.IO_ERROR);
		}
	}

	public static ProfileImportResult importDemoProfile(AssetManager assets, String number) {
		// Demo bundles are read from the app assets under demoprofiles/, named by the given
		// string.
		String filename = "demoprofiles/" + number;
		InputStream in = null;
		try {
			in = assets.open(filename);
			return importStream(in);
		} catch (IOException e) {
			logger.warn("Error importing profile bundle", e);
			return new ProfileImportResult(ProfileImportResult.ImportError.IO_ERROR);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	private static ProfileImportResult importBundleFile(File bundle) throws ExpressionException, IOException {
		// The extracted bundle must have profile.a3p at its root; otherwise the import counts as
		// an IO error.
		File profileFile = new File(bundle, "profile.a3p");
		if (!profileFile.isFile()) {
			logger.warn("Profile file {} not found.", profileFile);
			return new ProfileImportResult(ProfileImportResult.ImportError.IO_ERROR);
		}
		// Get profile name from file
		Profile profile;
		ConfigParser parser = new ConfigParser(AppLocale.getInstance());
		InputStream input = new FileInputStream(profileFile);
        profile = parser.parse(input);
		String profileId = profile.getName();
		String title = profile.getTitle().getLocalized();
		logger.debug("Profile ID: {}", profileId);
		// The checks run in a fixed order before anything on disk changes: name, free slot,
		// signature or licence, non-empty content. The old profile is touched only after all of
		// them pass.
		if (!isPlainDirectoryName(profileId)) {
			logger.warn("Profile ID {} is not a valid directory name.", profileId);
			return new ProfileImportResult(ProfileImportResult.ImportError.INVALID_PROFILE_DATA);
		}
		// check max profiles
		License license = LicenseManager.getLicense();
		File profileDir = ProfileUri.profileDirectory(profileId);
		boolean alreadyExists = profileDir.isDirectory();
		// Replacing an existing profile with the same ID does not need a new slot.
		if (!hasRoomForProfile(license, alreadyExists)) {
			logger.warn("Profile rejected.");
			return new ProfileImportResult(
					ProfileImportResult.ImportError.NUMBER_PROFILES_EXCEEDED);
		}
		ProfileUri profileUri = ProfileUri.withDirectory(profileId, bundle);
		// Built-in profiles skip both checks. For other profiles a valid signature also skips the
		// licence check, so only an unsigned or badly signed bundle must match the licence.
		if (!profileUri.isBuiltIn() && !isSignatureValid(bundle)) {
			if (!isConformWithLicense(license, profile, profileUri)) {
				logger.warn("Profile not conform.");
				return new ProfileImportResult(ProfileImportResult.ImportError.NOT_LICENSE_CONFORM);
			}
		}
		// The profile is rejected if pruning leaves no section.
		if (ProfileBundle.pruneProfile(profile).getSections().isEmpty()) {
			logger.warn("Profile is empty after filtering rooms");
			return new ProfileImportResult(ProfileImportResult.ImportError.PROFILE_EMPTY);
		}
		// Deactivate the profile being replaced if it is currently active
		if (activeBundle != null && activeBundle.getProfileUri().getKey().equals(profileId)) {
			deactivate();
		}
		// Clear previously imported directory, if it exists
		if (alreadyExists) {
			logger.debug("Clearing existing profile...");
			FileUtils.deleteRecursively(profileDir);
			// Invalidates every cached bundle, not just the replaced one, passing false through to
			// ProfileBundle.invalidate.
			invalidateAll(false);
		}
		// Install
		if (!bundle.renameTo(profileDir)) {
			logger.warn("Could not move {} to {}", bundle, profileDir);
			return new ProfileImportResult(ProfileImportResult.ImportError.IO_ERROR);
		}
		logger.debug("Imported successfully");
		return new ProfileImportResult(ProfileUri.fromFile(profileDir), title);
	}

	/**
	 * Accepts only a single path segment. Null, empty, "." and ".." are rejected, and so is any
	 * name with a separator, since new File("a/b").getName() is "b", which differs from "a/b".
	 */
	private static boolean isPlainDirectoryName(String name) {
		return name != null && !name.isEmpty() && !".".equals(name) && !"..".equals(name)
				&& new File(name).getName().equals(name);
	}

	/**
	 * Example: a licence for 3 profiles with 3 non-built-in ones installed leaves 0 slots. A new
	 * ID is then rejected, while re-importing an existing ID gets 1 slot and passes.
	 */
	private static boolean hasRoomForProfile(License license, boolean alreadyExists) {
		int remaining = getRemainingProfileSlots(license);
		if (alreadyExists) {
			remaining++;
		}
		return remaining > 0;
	}

	public static int getRemainingProfileSlots(License license) {
		int maxProfiles = license.getNumberOfProfiles();
		int numProfiles = 0;
		for (ProfileUri uri : ProfileUri.listInstalled()) {
			if (!uri.isBuiltIn()) {
				// Built-in profiles don't count
				numProfiles++;
			}
		}
		// Clamped at zero, so 4 installed against a limit of 2 gives 0 rather than -2.
		return Math.max(maxProfiles - numProfiles, 0);
	}

	/**
	 * Verifies profile.a3p against profile.sig with ProfileBundle.verifySignature; a missing or
	 * unreadable file, or a read error, counts as not signed.
	 */
	private static boolean isSignatureValid(File bundle) {
		File profileFile = new File(bundle, "profile.a3p");
		File signatureFile = new File(bundle, "profile.sig");
		if (!profileFile.exists() || !profileFile.canRead()) {
            return false;
        }
		if (!signatureFile.exists() || !signatureFile.canRead()) {
            return false;
        }
		try {
			byte[] data = readBytes(profileFile);
			byte[] signature = readBytes(signatureFile);
			boolean b = ProfileBundle.verifySignature(data, signature);
			return b;
		} catch (IOException e) {
			logger.error("Error loading profile files");
			return false;
		}
	}

	private static byte[] readBytes(File file) throws IOException {
		FileInputStream is = new FileInputStream(file);
		// Reads the whole file into memory; 64 is only the starting buffer size, which grows as
		// needed.
		ByteArrayOutputStream bos = new ByteArrayOutputStream(64);
		StreamUtils.copy(is, bos);
		return bos.toByteArray();
	}

	/**
	 * Package-visible variant that looks up the current licence itself.
	 */
	static boolean isConformWithLicense(Profile profile, ProfileUri profileUri) {
		License license = LicenseManager.getLicense();
		return isConformWithLicense(license, profile, profileUri);

	}

	private static boolean isConformWithLicense(License license, Profile profile, ProfileUri profileUri) {
		if (profileUri.isBuiltIn()) {
			return true;
		}
		// Resources
		ProfileResources defaultResources = new ProfileResources(profileUri);
		int mcUsage = defaultResources.countMissingCode(profile);
		ProfileUsage usage = ProfileUsage.create(profile, mcUsage);
		return usage.matches(license);
	}

	public static ArrayList<ProfileUri> listProfiles() {
		ArrayList<ProfileUri> result = ProfileUri.listInstalled();
		logger.info("available profile URIs: {}", result);
		return result;
	}

	public static Profile getActiveProfile() {
		return getBundle(getActiveProfileUri()).getProfile();
	}

	/**
	 * Resolves the stored choice: when none is stored, or its directory no longer exists, the
	 * fallback profile is used. The stored value itself is left unchanged.
	 */
	public static ProfileUri getActiveProfileUri() {
		ProfileUri activeProfileUri = AppSettings.getActiveProfileUri();
		if (activeProfileUri == null) {
			logger.debug("Active profile URI not specified; fallback to demo profile");
			activeProfileUri = getFallbackProfileUri();
		} else if (!activeProfileUri.exists()) {
			logger.warn("Active profile URI {} does not exist; fallback to demo profile", activeProfileUri);
			activeProfileUri = getFallbackProfileUri();
		}
		return activeProfileUri;
	}

	/**
	 * Prefers the first built-in profile in the installed list, otherwise the first profile; with
	 * nothing installed, get(0) throws IndexOutOfBoundsException.
	 */
	public static ProfileUri getFallbackProfileUri() {
		ArrayList<ProfileUri> uris = listProfiles();
		for (ProfileUri uri : uris) {
			if (uri.isBuiltIn()) {
				return uri;
			}
		}
		return uris.get(0);
	}

	/**
	 * Stores the choice only; the profile is activated when the room screen applies it
	 * (activate()).
	 */
	public static void setActiveProfileUri(ProfileUri profileUri) {
		AppSettings.setActiveProfileUri(profileUri);
	}

	/**
	 * Creates and caches a bundle the first time a URI is requested, so later calls return the
	 * same instance.
	 */
	public static ProfileBundle getBundle(ProfileUri uri) {
		ProfileBundle bundle = bundles.get(uri);
		if (bundle == null) {
			bundle = new ProfileBundle(uri);
			bundles.put(uri, bundle);
		}
		return bundle;
	}

	public static ProfileBundle activate(ProfileUri profileUri) {
		// Identity check against the cached bundle: an already active profile keeps its realm
		// instead of having it rebuilt.
		if (activeBundle != null && bundles.get(profileUri) == activeBundle) {
			// Profile is already active
			return activeBundle;
		}
		logger.info("Activating profile {}", profileUri);
		// The old realm is torn down in the background while the new one is created here.
		deactivate();
		applyProfile(profileUri);
		return getBundle(profileUri);
	}

	/**
	 * Holds the class lock while both fields change, so the synchronized readers and the cleanup
	 * task never see them half updated.
	 */
	private static synchronized void activateBundle(ProfileBundle bundle) {
		activeBundle = bundle;
		logger.debug("Packets per second: {} Wait for confirmation {}", AppSettings.getPacketsPerSecond(), AppSettings
				.isWaitForConfirmation());
		activeRealm = RealmManager.createRealm(bundle.getProfile(), AppSettings.getPacketsPerSecond(), AppSettings
				.isWaitForConfirmation());
	}

	public static void applyProfile(ProfileUri profileUri) {
		activateBundle(getBundle(profileUri));
		// SIP accounts are opened only when the SIP permission is granted; activeBundle was set
		// just above.
		if (PermissionHandler.hasPermission(Permission.USE_SIP)) {
			SipAccounts.openAccounts(profileUri, activeBundle.getProfile());
		}
	}

	public static void startCleanup() {
		// Captures the realm active at this moment; the task later clears the field only if it
		// still holds that same realm.
		new ProfileCleanupTask(activeRealm).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
	}

	public static void ensureActive() {
		// Reapplies the resolved profile when no bundle is active or its realm is gone, without
		// deactivating first. A realm still pending cleanup is replaced here, and the task then
		// leaves the new one alone.
		if (!isRealmRunning()) {
			ProfileUri activeProfileUri = getActiveProfileUri();
			if (activeProfileUri != null) {
				applyProfile(activeProfileUri);
			}
		}
	}

	public static void deactivate() {
		// Does nothing once no bundle is active, so cleanup is scheduled once per activation.
		if (activeBundle != null) {
			activeBundle = null;
			startCleanup();
		}
	}

	/**
	 * Returns the realm, if it matches with given profile URI.
	 *
	 * @param requestedProfileUri Profile URI of the requested profile
	 * @return the active realm, or null if the profile is not active
	 */
	public static synchronized Realm getRealm(ProfileUri requestedProfileUri) {
		// Compares identity with the cached bundle for the requested URI; a URI that was never
		// cached can't match and yields null.
		if (activeBundle != null && bundles.get(requestedProfileUri) == activeBundle) {
			return activeRealm;
		} else {
			logger.warn("Profile not active");
			return null;
		}
	}

	public static synchronized boolean isRealmRunning() {
		return activeBundle != null && activeRealm != null;
	}

	public static boolean isTabletLayout() {
		// A smallest screen width of 533 dp or more counts as a tablet.
		return (AppContext.getSmallestScreenWidthDp() >= 533);
	}

	public static void invalidateAll(boolean resources) {
		for (ProfileBundle bundle : bundles.values()) {
			bundle.invalidate(resources);
		}
	}

	public static void deleteProfile(ProfileUri profileUri) {
		deleteBundle(getBundle(profileUri));
	}

	public static void deleteBundle(ProfileBundle bundle) {
		// The active profile has to be deactivated before it can be deleted.
		if (bundle.equals(activeBundle)) {
			throw new IllegalStateException("Can't delete currently active profile!");
		}
		ProfileUri uri = bundle.getProfileUri();
		// The directory is found by the profile's name, the same ID importBundleFile used to
		// install it.
		File directory = ProfileUri.profileDirectory(bundle.getProfile().getName());
		FileUtils.deleteRecursively(directory);
		// Dropping the cache entry makes a later getBundle for this URI build a fresh bundle.
		bundles.remove(uri);
	}

	/**
	 * Update or remove global error handler.
	 *
	 * @param errorHandler New handler or null to remove.
	 */
	public static void updateErrorHandler(ConnectionErrorHandler errorHandler) {
		// Requires both a realm and an active bundle whose profile has connections. Removing the
		// handler (null) is then always applied, while a new handler is set only for profiles that
		// are not built in.
		if (activeRealm != null
				&& activeBundle != null
				&& !activeBundle.getProfile().getConnections().isEmpty()
				&& (errorHandler == null || activeBundle != null && !activeBundle.getProfileUri().isBuiltIn())) {

			activeRealm.setErrorHandler(errorHandler);
		}
	}

	/**
	 * The scheduler's setup, as the room screens ask for it.
	 */
	public static Setup getSetup() {
		return setup;
	}

	public static boolean isKeepActive() {
		return keepActive;
	}

	public static void setKeepActive(boolean keepActive) {
		ProfileManager.keepActive = keepActive;
	}

	public static void setStartedFromPush(boolean startedFromPush) {
		ProfileManager.startedFromPush = startedFromPush;
	}

    public static boolean isEnabled() {
		return enabled;
	}

    public static void setEnabled(boolean enabled) {
		ProfileManager.enabled = enabled;
	}
}
