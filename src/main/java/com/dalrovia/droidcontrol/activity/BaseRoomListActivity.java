package com.dalrovia.droidcontrol.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrovia.aycontrol.R;
import com.dalrovia.droidcontrol.AppSettings;
import com.dalrovia.droidcontrol.IntentKeys;
import com.dalrovia.droidcontrol.ProfileImportResult;
import com.dalrovia.droidcontrol.ProfileManager;
import com.dalrovia.droidcontrol.RoomId;
import com.dalrovia.droidcontrol.license.License;
import com.dalrovia.droidcontrol.license.LicenseManager;
import com.dalrovia.droidcontrol.resources.ProfileUri;
import com.dalrovia.util.IntentFlags;
import com.dalrovia.util.Permission;
import com.dalrovia.util.PermissionHandler;
import com.dalrovia.util.UiUtils;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Activity that allows selection of a room.
 * The details of the room are then shown by {@link RoomDetailsActivity}.
 */
public abstract class BaseRoomListActivity extends BaseActivity {
	
	private final static Logger log = LoggerFactory.getLogger("BaseRoomListActivity");

	/** The rooms of the active profile. */
	protected List<RoomItem> rooms;
	
	/** The currently selected room. */
	protected RoomItem currentRoom;

	private boolean pendingOptionsMenu;
	private boolean attached;
	private boolean roomPreselected;


	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run first, because it reads profileUri from the intent, which loadRooms needs.
		super.onCreate(savedInstanceState);
		
		ProfileManager.ensureActive();
		
		attached = false;
		// Arrays.asList gives a fixed-size list, so add or remove throws
		// UnsupportedOperationException.
		rooms = Arrays.asList(RoomItem.loadRooms(profileUri));
		roomPreselected = false;
		setTitle(ProfileManager.getBundle(profileUri).getProfileLabels().getLocalized());
		
		Intent intent = getIntent();
		// Setting roomPreselected makes the next onPause keep the profile active while the room is
		// shown. Room names are compared exactly.
		if(intent.getBooleanExtra(IntentKeys.showRoomExtra, false)) {
			// Check if the given room ID is present in the rooms list
			String roomId = intent.getStringExtra(IntentKeys.roomIdExtra);
			if(roomId != null && !roomId.isEmpty()) {
				for(RoomItem room : rooms) {
					if(room.config != null && room.config.getName().equals(roomId)) {
						roomPreselected = true;
						openRoom(room);
					}
				}
			}
		} else {
			// Show a pending notification, if requested in the intent
			handleNotificationExtras(intent);
		}
		// Only one of intro, teaser or permission request runs per creation, with the intro first.
		if(AppSettings.isFirstStart() == true) {
			showIntro();
		} else if(shouldShowTeaser() == true) {
			showTeaser();
		} else {
			// Check for storage permission
			checkStoragePermission();
		}
		
		setTitleClickListener();
	}
	
	private void checkStoragePermission() {
		// We only check for permission if no ongoing setup
		if(hasPendingSetup() == false) {
			requestStoragePermission();
		}
	}
	
	private boolean hasPendingSetup() {
		// A missing setup object counts as no pending setup.
		return ProfileManager.getSetup() != null && ProfileManager.getSetup().isPending();
	}
	
	private void requestStoragePermission() {
		if(PermissionHandler.hasPermission(Permission.WRITE_EXTERNAL_STORAGE) == false) {
			PermissionHandler.requestPermissions(this, Permission.WRITE_EXTERNAL_STORAGE);
		}
	}
	
	private void setTitleClickListener() {
		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null) {
			TextView actionBarTitle = (TextView) actionBar.getCustomView();
			if(actionBarTitle != null) {
				actionBarTitle.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showProfileSelection();
					}
				});
			}
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Bounded by both arrays, because an interrupted request can deliver empty arrays.
		for(int index = 0;  index < permissions.length && index < grantResults.length;  index++) {
			if(grantResults[index] == PackageManager.PERMISSION_GRANTED) {
				onPermissionGranted(permissions[index]);
			}
		}
	}

	/**
	 * Unknown manifest names (null) are ignored. A granted storage permission is only logged.
	 */
	protected void onPermissionGranted(String manifestPermission) {
		Permission permission = Permission.fromManifestName(manifestPermission);
		if(permission != null) {
			if(permission == Permission.WRITE_EXTERNAL_STORAGE) {
				log.debug("Permission for writing to external storage granted");
			}
		}
	}
	
	/** Called when the activity is resumed. */
	@Override
	protected void onResume() {
		super.onResume();
		
		ProfileManager.ensureActive();
		UiUtils.enableOverflowMenuButton(this);
		UiUtils.setActionBarVisible(this, false);
	}
	
	private void showIntro() {
		// Keeps the following onPause from pausing the profile while the intro is in front.
		ProfileManager.setKeepActive(true);
		Intent intent = new Intent(getApplicationContext(), IntroActivity.class);
		startActivity(intent);
	}

	private boolean shouldShowTeaser() {
		License license = LicenseManager.getLicense();
		return license != null && license.isUseScheduler() && !AppSettings.isTeaserShown();
	}

	private void showTeaser() {
		// Marked before starting, so shouldShowTeaser offers it only once. The schedule menu item
		// can still show it while setup is pending.
		AppSettings.setTeaserShown(true);
		ProfileManager.setKeepActive(true);
		Intent intent = new Intent(getApplicationContext(), EcoPilotTeaserActivity.class);
		startActivity(intent);
	}
	
	/** Called when the activity is paused. */
	@Override
	protected void onPause() {
		super.onPause();
		
		// Each of these reasons only sets the keep-active flag. The flag is one-shot: it is
		// consumed below, so the next pause without a fresh request pauses the profile.
		if(isChangingConfigurations()) {
			ProfileManager.setKeepActive(true);
		}
		
		if(roomPreselected) {
			ProfileManager.setKeepActive(true);
			roomPreselected = false;
		}
		
		if(ProfileManager.isKeepActive()) {
			ProfileManager.setKeepActive(false);
		} else {
			ProfileManager.deactivate();
		}
	}
	
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		attached = true;
		// openOptionsMenu needs an attached window. A request from onActivityResult that came in
		// earlier is deferred to here.
		if(pendingOptionsMenu) {
			pendingOptionsMenu = false;
			openOptionsMenu();
		}
	}
	
	/** Hook called to create the options menu. */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.room_list_menu, menu);
		return true;
	}
	
	/** Event handler for when a menu item is selected. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		
		switch(item.getItemId()) {
			case android.R.id.home:	// The "Home" (= "up") button
				showProfileSelection();
				handled = true;
				break;
			// ECoPilot
			case R.id.menu_item_schedule:
				// While setup is pending, the teaser is shown instead of the schedule.
				if(ProfileManager.getSetup().isPending()) {
					showTeaser();
				} else {
					openSchedule();
				}
				handled = true;
				break;
			// Settings
			case R.id.menu_item_settings:
				openPreferences();
				handled = true;
				break;
			default:
				handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}
	
	protected void showProfileSelection() {
		new ProfileSelectDialog(BaseRoomListActivity.this, profileUri, this.getActivityConfig()).showDialog(new ProfileSelectDialog.ProfileActionListener() {
			@Override
			public void onSelect(ProfileUri profileUri) {
				ProfileManager.setActiveProfileUri(profileUri);
				Intent intent = new Intent(getApplicationContext(), MainActivity.class);
				// The restart flags plus finish() mean the newly selected profile is loaded by a
				// fresh MainActivity.
				intent.addFlags(IntentFlags.getRestartFlags());
				startActivity(intent);
				finish();
			}

			@Override
			public void onDelete(ProfileUri profileUri) {
				ProfileManager.deleteProfile(profileUri);
			}
		});
	}

	/** Opens the app preferences. */
	private void openPreferences() {
		Intent intent = new Intent(getApplicationContext(), PreferencesActivity.class);
		// Start in a new task, clearing the activities above it
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	private void openSchedule() {
		// Keeps the profile active while the schedule is in front.
		ProfileManager.setKeepActive(true);
		Intent intent = new Intent(getApplicationContext(), ScheduleActivity.class);
		// Start in a new task, clearing the activities above it
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/**
	 * DOWN slides in from the bottom and UP from the top. NONE gives 0, which means no animation
	 * resource.
	 */
	protected int getEnterAnimation(SlideDirection direction) {
		int animationId;
		switch(direction) {
			case DOWN:	animationId = R.anim.slide_in_bottom;	break;
			case UP:	animationId = R.anim.slide_in_top;		break;
			case NONE:
			default:	animationId = 0;
		}
		return animationId;
	}
	
	/**
	 * Mirror of getEnterAnimation: DOWN leaves to the top and UP leaves to the bottom.
	 */
	protected int getExitAnimation(SlideDirection direction) {
		int animationId;
		switch(direction) {
			case DOWN:	animationId = R.anim.slide_out_top;		break;
			case UP:	animationId = R.anim.slide_out_bottom;	break;
			case NONE:
			default:	animationId = 0;
		}
		return animationId;
	}
	
	/** Callback event hook for when an activity initiated by startActivityForResult() has finished. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Request 0 reloads the profile and restarts MainActivity. Request 1 is the room details
		// started below; result code 2 asks to reopen the options menu.
		if(requestCode == 0 && resultCode == RESULT_OK) {
			ProfileManager.setEnabled(false);
			Intent returnIntent = new Intent(getApplicationContext(), MainActivity.class);
			returnIntent.addFlags(IntentFlags.getRestartFlags());
			startActivity(returnIntent);
			finish();
		} else if(requestCode == 1 && resultCode == 2) {
			if(attached) {
				openOptionsMenu();
			} else {
				pendingOptionsMenu = true;
			}
		}
		// Request 2 is checked separately. Its result data must carry the URI of the file to
		// import.
		if(resultCode == RESULT_OK && requestCode == 2) {
			Uri uri = intent.getData();
	        log.debug("Received file: {}", intent.getDataString());
			ProfileImportResult result = ProfileManager.importUri(uri);
			if(result.isSuccess()) {
				ProfileManager.setActiveProfileUri(result.getProfileUri());
				UiUtils.showToast(this, getString(R.string.profile_imported_successfully), Toast.LENGTH_SHORT);
				startActivity(new Intent(getApplicationContext(), MainActivity.class));
				finish();
			} else {
				UiUtils.showMessageDialog(this, R.string.error_importing_profile_title, result.getErrorCode());
			}
		}
	}
	
	/** Opens the requested previous or next room, if one was set. */
	protected void handleRoomExtra() {
		// Do nothing if intent does not contain a room navigation extra
		int direction = getIntent().getIntExtra(IntentKeys.roomNavigationExtra, -1);
		String currentRoom = getIntent().getStringExtra(IntentKeys.roomIdExtra);
		// -1 marks a missing extra. 0 means previous, 1 means next, and any other value throws.
		if(direction == -1 || currentRoom == null) {
			return;
		}

		// Find out the index of the current room
		int roomIndex = findRoomIndex(currentRoom);
		
		// Navigate in the given direction
		switch(direction) {
			case 0:	openPreviousRoom(roomIndex);			break;
			case 1:	openNextRoom(roomIndex);				break;
			default:	throw new IllegalArgumentException("Illegal room navigation extra: " + direction);
		}
	}

	/** Opens the previous room. */
	protected void openPreviousRoom(int roomIndex) {
		openRoomAnimated(getPreviousRoom(roomIndex), SlideDirection.UP);
	}
	
	/** Retrieves the previous room. */
	protected RoomItem getPreviousRoom(int roomIndex) {
		RoomItem previousRoom;
		// With an empty rooms list, both neighbour getters throw IndexOutOfBoundsException.
		if(roomIndex > 0) {
			previousRoom = rooms.get(roomIndex - 1);
		} else {	// User went past first room: Open first room again
			previousRoom = rooms.get(0);
		}
		return previousRoom;
	}
	
	/** Opens the next room. */
	protected void openNextRoom(int roomIndex) {
		openRoomAnimated(getNextRoom(roomIndex), SlideDirection.DOWN);
	}

	/** Retrieves the next room. */
	protected RoomItem getNextRoom(int roomIndex) {
		RoomItem nextRoom;
		// Example with 4 rooms: index 1 gives room 2, index 3 stays at room 3, and index -1 gives
		// room 0.
		if(roomIndex < rooms.size() - 1) {
			nextRoom = rooms.get(roomIndex + 1);
		} else {	// User went past last room: Open last room again
			nextRoom = rooms.get(rooms.size() - 1);
		}
		return nextRoom;
	}
	
	/** Finds the index of the given room. */
	private int findRoomIndex(String currentRoom) {
		int roomIndex;
		for(roomIndex = 0;  roomIndex < rooms.size();  roomIndex++) {
			RoomItem room = rooms.get(roomIndex);
			// Rooms without a config never match.
			if(room.config != null && room.config.getName().equals(currentRoom)) {
				break;
			}
		}
		if(roomIndex >= rooms.size()) {	// Room not found
			roomIndex = -1;
		}
		return roomIndex;
	}

	/** Opens the given room. */
	protected void openRoom(RoomItem room) {
		openRoomAnimated(room, SlideDirection.NONE);
	}
	
	/** Opens the given room. */
	protected void openRoomAnimated(RoomItem room, SlideDirection slideDirection) {
		// currentRoom changes before PIN verification. onRoomLoaded only runs once the PIN is
		// verified.
		currentRoom = room;
		PinDialog pinDialog = new PinDialog(this);
		pinDialog.verify(room.config, new PinDialog.PinCallback() {
			@Override
			public void onVerified() {
				onRoomLoaded(room, slideDirection);
			}
		});
	}
	
	/** Shows the given room.
	 * This version does not show the PIN dialog. */
	protected void showRoom(RoomItem room) {
		// Bypasses the PIN dialog.
		onRoomLoaded(room, SlideDirection.NONE);
	}
	
	/** Opens the room details activity for the given room and section id. */
	protected void openRoomDetails(RoomId roomId) {
		openRoomDetailsAnimated(roomId, SlideDirection.NONE);
	}
	
	/** Opens the room details activity for the given room and section id with an animation. */
	protected void openRoomDetailsAnimated(RoomId roomId, SlideDirection direction) {
		// Keeps the profile active while the details activity is in front.
		ProfileManager.setKeepActive(true);

		Intent info = getIntent();
		Bundle parameters = null;
		if (info == null) {
			parameters = null;
		} else {
			parameters = info.getExtras();
		}

		Intent intent = new Intent(getApplicationContext(), RoomDetailsActivity.class);
		intent.putExtra(IntentKeys.profileUriExtra, profileUri);
		// In intents roomIdExtra carries a room name; the RoomId goes under initialRoomIdExtra.
		intent.putExtra(IntentKeys.initialRoomIdExtra, roomId);
		// Passes a pending notification on to the details activity. Only the flag is removed here,
		// so this list does not show it as well.
		if (info != null && parameters != null && info.getBooleanExtra("showNotification", false)) {
			intent.putExtra("showNotification", true);
			intent.putExtra("notificationTitle", parameters.getString("notificationTitle"));
			intent.putExtra("notificationMessage", parameters.getString("notificationMessage"));
			info.removeExtra("showNotification");
		}

		// Request code 1 is handled in onActivityResult.
		startActivityForResult(intent, 1);
	}
	
	/** Notifies subclasses that the details for the selected room
	 * have been determined and possibly entered using the PIN dialog. */
	protected abstract void onRoomLoaded(RoomItem roomItem, SlideDirection direction);
	
	protected enum SlideDirection { UP, DOWN, NONE }
}
