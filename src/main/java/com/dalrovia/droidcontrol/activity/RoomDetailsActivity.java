package com.dalrovia.droidcontrol.activity;

import android.os.Bundle;
import android.view.KeyEvent;

import com.dalrovia.aycontrol.R;
import com.dalrovia.droidcontrol.IntentKeys;
import com.dalrovia.droidcontrol.ProfileManager;
import com.dalrovia.droidcontrol.RoomId;

/**
 * Shows one room in a {@link RoomDetailsFragment} on devices without the dual-pane room list. It is
 * started by BaseRoomListActivity with request code 1; the room comes as a RoomId under
 * initialRoomIdExtra.
 */
public class RoomDetailsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.room_details_activity);
		applyProfile(profileUri);

		RoomId roomId = getIntent().getParcelableExtra(IntentKeys.initialRoomIdExtra);
		if (roomId == null) {
			finish();
			return;
		}

		// After recreation the fragment manager restores the fragment itself.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.room_details_content, RoomDetailsFragment.newInstance(roomId))
					.commit();
		}

		handleNotificationExtras(getIntent());
	}

	@Override
	protected void onResume() {
		super.onResume();

		ProfileManager.ensureActive();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// As in the room list: a configuration change or a return to the list keeps the profile
		// (and its connections) active; any other pause releases it.
		if (isChangingConfigurations()) {
			ProfileManager.setKeepActive(true);
		}

		if (ProfileManager.isKeepActive()) {
			ProfileManager.setKeepActive(false);
		} else {
			ProfileManager.deactivate();
		}
	}

	@Override
	public void finish() {
		// Going back to the room list, which resumes the same profile.
		ProfileManager.setKeepActive(true);
		super.finish();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The options menu belongs to the room list: result code 2 asks it to open the menu.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			setResult(2);
			finish();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
}
