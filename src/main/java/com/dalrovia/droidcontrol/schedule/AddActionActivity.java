/*
 * Hosts the screen where the user picks a kind of action to add. An attaching AddActionFragment
 * receives the schedule server info, the profile variables decoded from this activity's intent and
 * the inherited capability flags, which it uses to filter its list. A returning OK result has its
 * "actionResult" JSON copied into this activity's result.
 */
package com.dalrovia.droidcontrol.schedule;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.dalrovia.aycontrol.R;
import com.dalrovia.droidcontrol.activity.ListConverter;
import com.dalrovia.util.UiUtils;

public class AddActionActivity extends ScheduleServerActivity {
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_action_activity);
		UiUtils.enableOverflowMenuButton(this);
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		// The setup happens on attach, before the fragment builds its list in onCreateView.
		if (fragment instanceof AddActionFragment) {
			AddActionFragment f = (AddActionFragment) fragment;
			f.setServerInfo(scheduleServerInfo);
			f.setProfileVariables(ListConverter.stringsToScheduleTags(getIntent().getStringArrayListExtra("profileVariables")));
			f.setSwitchEnabled(hasSwitches);
			f.setSliderEnabled(hasSliders);
			f.setPushButtonEnabled(hasButtons);
			f.setBlindsEnabled(hasBlinds);
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every request code is handled alike. Without RESULT_OK no result is set, so the caller
		// sees RESULT_CANCELED, but the activity still finishes.
		if ( resultCode == RESULT_OK ) {
			Intent intent = new Intent();
			intent.putExtra("actionResult", data.getStringExtra("actionResult"));
			setResult(RESULT_OK, intent);
		}
		finish();
	}

}
