/*
 * Lets the user pick a profile variable type and then enter its details on a second screen. The
 * type fragment reports the choice through onTypeSelected, which starts
 * ProfileVariableDetailsActivity with the type, the server info JSON and the names already in use.
 * When that screen returns OK under request code 0, its "r:variable" and "r:value" extras are
 * copied into this activity's result.
 */
package com.dalrovia.droidcontrol.schedule;

import android.content.Intent;
import android.os.Bundle;

import com.dalrovia.aycontrol.R;
import com.dalrovia.droidcontrol.ProfileManager;
import com.dalrovia.droidcontrol.profile.ProfileVariableType;
import com.dalrovia.util.UiUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddProfileVariableActivity extends ScheduleServerActivity implements SelectProfileVariableTypeFragment.TypeSelectionListener {
	private static final Logger logger = LoggerFactory.getLogger("AddProfileVariableActivity");
	

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ProfileManager.ensureActive();
		setContentView(R.layout.add_profile_variable_activity);
		UiUtils.enableOverflowMenuButton(this);
	}

	/* (non-Javadoc)
	 * @see com.dalrovia.droidcontrol.schedule.SelectProfileVariableTypeFragment.TypeSelectionListener#onTypeSelected(com.dalrovia.droidcontrol.profile.ProfileVariableType)
	 */
	@Override
	public void onTypeSelected(ProfileVariableType type) {
		logger.trace("onTypeSelected(type={})", type);
        ProfileManager.setKeepActive(true);
        
		Intent i = new Intent(this, ProfileVariableDetailsActivity.class);
		i.putExtra("type", type);
		// Only the declared serialization exception is caught. When it occurs, the details screen
		// still opens without the server info extra.
		try { i.putExtra("ecoPilotInfo", scheduleServerInfo.toJson().toString()); } catch (org.b.c e) { logger.error("Error serializing ScheduleServerInfo", e); }
		// The used names pass through unchanged from this activity's own intent, and they are null
		// if the caller gave none.
		i.putExtra("usedNames", getIntent().getStringArrayExtra("usedNames"));
		startActivityForResult(i, 0);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 0 is the one onTypeSelected uses, and other codes go to the superclass. A cancelled
		// detail screen still finishes this activity.
		switch (requestCode) {
		case 0:
			if ( resultCode == RESULT_OK ) {
				Intent intent = new Intent();
				intent.putExtra("r:variable", data.getStringExtra("r:variable"));
				intent.putExtra("r:value", data.getStringExtra("r:value"));
				setResult(RESULT_OK, intent);
			}
			finish();
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

}
