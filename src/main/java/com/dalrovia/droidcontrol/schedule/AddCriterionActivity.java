/*
 * Hosts the screen where the user picks a criterion type to add. It calls
 * ProfileManager.ensureActive before setting the layout and configures an attaching
 * AddCriterionFragment with server info, profile variables, calendar infos and capability flags. A
 * returning OK result has its "criterionResult" JSON copied into this activity's own result before
 * it closes.
 */
package com.dalrovia.droidcontrol.schedule;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.dalrovia.aycontrol.R;
import com.dalrovia.droidcontrol.ProfileManager;
import com.dalrovia.droidcontrol.activity.ListConverter;
import com.dalrovia.util.UiUtils;

public class AddCriterionActivity extends ScheduleServerActivity {

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ProfileManager.ensureActive();
		setContentView(R.layout.add_criterion_activity);
		UiUtils.enableOverflowMenuButton(this);
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		// Flags are set on attach, before the fragment builds its list. Without scheduleServerInfo
		// the server's optional capabilities stay off.
		if (fragment instanceof AddCriterionFragment) {
			AddCriterionFragment f = (AddCriterionFragment) fragment;
			f.setServerInfo(scheduleServerInfo);
			f.setProfileVariables(ListConverter.stringsToScheduleTags(getIntent().getStringArrayListExtra("profileVariables")));
			f.setCalendarMetaInfos(ListConverter.stringsToIdentifiers(getIntent().getStringArrayListExtra("calendarMetaInfos")));
			// Location, date range and sun data come from the server info's own checks, and each
			// is false when the info is null. Switches, sliders and value displays use the
			// inherited flags.
			f.setLocationEnabled(scheduleServerInfo != null && scheduleServerInfo.hasLocationCapability());
			f.setSwitchEnabled(hasSwitches);
			f.setSliderEnabled(hasSliders);
			f.setValueDisplayEnabled(hasValueDisplays);
			f.setDateRangeEnabled(scheduleServerInfo != null && scheduleServerInfo.supportsV5());
			f.setSunDataEnabled(scheduleServerInfo != null && scheduleServerInfo.supportsSolarConditions());
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every request code is treated the same. Without RESULT_OK no result is set, but the
		// activity still finishes.
		if ( resultCode == RESULT_OK ) {
			Intent intent = new Intent();
			intent.putExtra("criterionResult", data.getStringExtra("criterionResult"));
			setResult(RESULT_OK, intent);
		}
		finish();
	}

}
