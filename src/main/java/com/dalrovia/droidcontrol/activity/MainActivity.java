/*
 * Entry screen that decides where the app starts and then finishes itself. After a short delay it
 * makes sure the demo profiles are unpacked, then reads the launching intent. A profile ID extra
 * selects that profile, a data URI leads to a confirmed profile import, and a profile plus room ID
 * opens that room. These paths lead to launchRoomScreen, which imports profiles from the SD card,
 * activates the current profile and starts the room activity that matches that profile's
 * navigation mode. On API 25 and later it also rebuilds the launcher shortcuts, whose intents come
 * back here carrying a profile ID.
 */
package com.dalrovia.droidcontrol.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.dalrovia.aycontrol.R;
import com.dalrovia.app.AppContext;
import com.dalrovia.droidcontrol.AppSettings;
import com.dalrovia.droidcontrol.IntentKeys;
import com.dalrovia.droidcontrol.ProfileImportResult;
import com.dalrovia.droidcontrol.ProfileManager;
import com.dalrovia.droidcontrol.config.Profile;
import com.dalrovia.droidcontrol.config.SheetStyle;
import com.dalrovia.droidcontrol.resources.ProfileUri;
import com.dalrovia.droidcontrol.task.UnpackDemoProfilesTask;
import com.dalrovia.util.UiUtils;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainActivity extends BaseActivity {

    private static final Logger log = LoggerFactory.getLogger("MainActivity");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.debug("===== Launching ayControl v{} =====", AppContext.getVersionName());

        setContentView(R.layout.main_activity);

        final Intent intent = getIntent();
        // Handler posts to the main thread, so the startup work runs there 500 ms after onCreate
        // has returned and the layout has been set; the runnable keeps the original intent.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (!AppSettings.isDemoProfilesUnpacked()) {
                    log.trace("Demo profiles not unpacked yet");
                    unpackDemosThenHandle(intent);
                } else {
                    log.trace("Demo profiles already unpacked");
                    handleIntent(intent);
                }
            }
        }, 500);
    }

    /**
     * handleIntent is not called here directly but is wrapped as the continuation handed to
     * UnpackDemoProfilesTask.
     */
    private void unpackDemosThenHandle(final Intent intent) {
        Runnable continuation = new Runnable() {

            @Override
            public void run() {
                handleIntent(intent);
            }
        };

        new UnpackDemoProfilesTask(continuation).execute();
    }

    /**
     * The profile is selected before the import check, so a shortcut intent with a profile ID and
     * no data URI ends in openMainScreen with that profile active. A room opens only when both IDs
     * are present and there is no data URI; a data URI always takes the confirm-import path.
     */
    private void handleIntent(Intent intent) {
        if (Build.VERSION.SDK_INT >= 25) {
            updateShortcuts();
        }
        String profileId = intent.getStringExtra(IntentKeys.profileIdExtra);
        String roomId = intent.getStringExtra(IntentKeys.roomIdExtra);
        // The extra is applied only while profileUri is still null; once selectProfile has set it,
        // the ID is not looked up again.
        if (profileId != null && profileUri == null) {
            openProfileById(profileId);
        }

        Uri importUri = intent.getData();
        // The data is cleared on the activity's own intent before use, so handling the same intent
        // again finds no URI and does not ask to import a second time.
        intent.setData(null);
        if (importUri != null) {
            log.debug("Found data URI: {}", importUri.toString());
            confirmImport(importUri);
        } else {
            if (profileId != null && roomId != null) {
                log.debug("Opening room {} of profile {}", roomId, profileId);
                openRoom(profileId, roomId);
            } else {
                openMainScreen();
            }
        }
    }

    /**
     * The ID is matched against each listed profile's key first. The fallback profile is checked
     * only when none matches, so a listed profile with the same key wins.
     */
    private void openProfileById(String profileId) {
        ArrayList<ProfileUri> profiles = ProfileManager.listProfiles();
        for (ProfileUri profile : profiles) {
            if (profileId.equals(profile.getKey())) {
                selectProfile(profile);
                return;
            }
        }

        ProfileUri defaultProfile = ProfileManager.getFallbackProfileUri();
        if (profileId.equals(defaultProfile.getKey())) {
            selectProfile(defaultProfile);
        } else {
            // Any other unknown ID is ignored and handling continues with the current profile.
            log.warn("Profile with ID {} is not available", profileId);
        }
    }

    /**
     * Records the choice in three places: the profileUri field, the profileUriExtra of this
     * activity's intent, and ProfileManager's active profile.
     */
    private void selectProfile(ProfileUri profile) {
        profileUri = profile;
        getIntent().putExtra(IntentKeys.profileUriExtra, profile);
        ProfileManager.setActiveProfileUri(profile);
    }

    /**
     * The dynamic shortcut set is rebuilt from the current profile list each time an intent is
     * handled.
     */
    @TargetApi(25)
    private void updateShortcuts() {
        ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
        shortcutManager.removeAllDynamicShortcuts();
        publishShortcuts(shortcutManager);
    }

    @TargetApi(25)
    private void publishShortcuts(ShortcutManager shortcutManager) {
        // Profiles are taken in list order up to the limit. With 6 profiles and a limit of 4, only
        // the first 4 get shortcuts; with 2 profiles, both do.
        int maxShortcutCount = shortcutManager.getMaxShortcutCountPerActivity();
        ArrayList<ShortcutInfo> shortcuts = new ArrayList<ShortcutInfo>();
        ArrayList<ProfileUri> availableProfiles = ProfileManager.listProfiles();
        for (int i = 0; i < availableProfiles.size() && i < maxShortcutCount; ++i) {
            shortcuts.add(createShortcut(availableProfiles.get(i)));
        }

        shortcutManager.setDynamicShortcuts(shortcuts);
    }

    @TargetApi(25)
    private ShortcutInfo createShortcut(ProfileUri profileUri) {
        Profile profile = ProfileManager.getBundle(profileUri).getProfile();
        String profileName = profile.getTitle().getLocalized();
        String shortLabel = profileName;
        String longLabel = String.format(getString(R.string.open_profile_shortcut_format_string), profileName);

        // The shortcut ID is the profile's name, so republishing the same profile keeps the same
        // ID.
        ShortcutInfo shortcutInfo = new ShortcutInfo.Builder(this, profile.getName())
                .setShortLabel(shortLabel)
                .setLongLabel(longLabel)
                .setIntent(createShortcutIntent(profileUri))
                .build();
        return shortcutInfo;
    }

    /**
     * The action is set because ShortcutInfo rejects intents without one. The profile key travels
     * as profileIdExtra, which handleIntent later reads to select this profile.
     */
    private Intent createShortcutIntent(ProfileUri profile) {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra(IntentKeys.profileIdExtra, profile.getKey());
        return intent;
    }

    /**
     * Not cancelable, so back or an outside touch cannot dismiss it. The user must pick Yes, which
     * imports, or No, which goes on to the main screen without importing.
     */
    private void confirmImport(final Uri uri) {
        AlertDialog dialog = new AlertDialog.Builder(MainActivity.this).create();

        dialog.setTitle(getString(R.string.title_import_profile));
        dialog.setMessage(getString(R.string.confirm_import_profile));
        dialog.setCancelable(false);

        dialog.setButton(AlertDialog.BUTTON_POSITIVE,
                getString(R.string.yes), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    importProfile(uri);
                }
            });

        dialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                getString(R.string.no), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openMainScreen();
                }
            });

        dialog.show();
    }

    private void importProfile(Uri uri) {
        ProfileImportResult result = ProfileManager.importUri(uri);
        // On success the imported profile becomes active before openMainScreen, so the launched
        // room screen uses it.
        if (result.isSuccess()) {
            ProfileManager.setActiveProfileUri(result.getProfileUri());
            UiUtils.showToast(MainActivity.this, getString(R.string.profile_imported_successfully), Toast.LENGTH_SHORT);
            openMainScreen();
        } else {
            // On failure the error is shown, and its Close opens the main screen as No does.
            UiUtils.showMessageDialog(MainActivity.this, R.string.error_importing_profile_title, result.getErrorCode(), new Runnable() {

                @Override
                public void run() {
                    openMainScreen();
                }
            });
        }
    }

    /**
     * If the profile cannot be made active, the room ID is dropped and the main screen opens with
     * whatever profile is already active.
     */
    private void openRoom(String profileId, String roomId) {
        if (ensureProfile(profileId)) {
            launchRoomScreen(roomId);
        } else {
            openMainScreen();
        }
    }

    /**
     * Returns true with nothing changed when the active profile's name already equals the ID.
     * Otherwise it activates the first listed profile whose key equals the ID, or returns false
     * when none does.
     */
    private boolean ensureProfile(String profileId) {
        if (!ProfileManager.getActiveProfile().getName().equals(profileId)) {
            for (ProfileUri profile : ProfileManager.listProfiles()) {
                if (profile.getKey().equals(profileId)) {
                    ProfileManager.setActiveProfileUri(profile);
                    return true;
                }
            }
            return false;
        }

        return true;
    }

    private void openMainScreen() {
        launchRoomScreen((String) null);
    }

    private void launchRoomScreen(String roomId) {
        // importFromSdCard gives successes at index 0 and failures at index 1, and a toast appears
        // only when something failed. For example, {3, 1} picks the plural form for 3 and formats
        // both counts, while {5, 0} shows nothing.
        int[] importCounts = ProfileManager.importFromSdCard();
        int successfulImports = importCounts[0];
        int failedImports = importCounts[1];
        if (failedImports > 0) {
            UiUtils.showToast(this, getResources().getQuantityString(R.plurals.sd_profiles_imported,
                    successfulImports, successfulImports, failedImports), Toast.LENGTH_SHORT);
        }

        ProfileUri defaultProfile = ProfileManager.getActiveProfileUri();
        Intent launchIntent = createLaunchIntent(defaultProfile);
        // Forward notification extras to the launched activity
        Intent callingIntent = getIntent();
        Bundle extras = callingIntent.getExtras();
        if (extras != null) {
            // Notification extras are copied only when showNotification is true. The flag is then
            // removed from this intent so the same notification is not forwarded again.
            if (callingIntent.getBooleanExtra("showNotification", false)) {
                launchIntent.putExtra("showNotification", true);
                launchIntent.putExtra("notificationTitle", extras.getString("notificationTitle"));
                launchIntent.putExtra("notificationMessage", extras.getString("notificationMessage"));

                callingIntent.removeExtra("showNotification");
            }
        }
        // A null or empty room ID means a plain launch. A room ID also tells the target to show
        // that room and clears any activities above an existing instance of it.
        if (roomId != null && !roomId.isEmpty()) {
            launchIntent.putExtra(IntentKeys.showRoomExtra, true);
            launchIntent.putExtra(IntentKeys.roomIdExtra, roomId);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        // The profile is activated before the target starts, and this activity finishes so back
        // does not return to it.
        ProfileManager.activate(defaultProfile);
        startActivity(launchIntent);

        finish();
    }

    private Intent createLaunchIntent(ProfileUri defaultProfile) {
        // The active profile's navigation mode picks the target activity, and the profile URI is
        // passed along as profileUriExtra.
        SheetStyle layout = ProfileManager.getBundle(defaultProfile).getNavigationMode();
        Intent intent = intentForLayout(layout);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra(IntentKeys.profileUriExtra, defaultProfile);
        return intent;
    }

    /**
     * Both sheet modes use RoomListActivity. TILES checks the graphical-menu setting first, then
     * the carousel setting, and falls back to RoomListActivity when both are off. Any other mode
     * throws IllegalStateException.
     */
    private Intent intentForLayout(SheetStyle layout) {
        Intent intent;
        switch (layout) {
        case MOVING_SHEET:
        case STATIC_SHEET:
            intent = new Intent(getApplicationContext(), RoomListActivity.class);
            break;
        case TILES:
            if (AppSettings.isActiveProfileGraphicalMenu()) {
                intent = new Intent(getApplicationContext(), RoomTilesListActivity.class);
            } else if (AppSettings.isTilesCarouselEnabled()) {
                intent = new Intent(getApplicationContext(), RoomTilesCarouselActivity.class);
            } else {
                intent = new Intent(getApplicationContext(), RoomListActivity.class);
            }
            break;
        default:
            throw new IllegalStateException();
        }
        return intent;
    }
}
