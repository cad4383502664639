/*
 * Common base for the app's activities. During creation it reads the active profile from the
 * launching intent, takes a snapshot of the resource configuration, applies the profile's theme
 * and installs a custom action bar title view, all before the platform's onCreate runs. Subclasses
 * use profileUri, applyProfile for orientation, and handleNotificationExtras to show a one-time
 * dialog carried in the intent extras.
 */
package com.dalrovia.droidcontrol.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.dalrovia.aycontrol.R;
import com.dalrovia.droidcontrol.IntentKeys;
import com.dalrovia.droidcontrol.config.qualifier.ResourceKey;
import com.dalrovia.droidcontrol.resources.ProfileUri;
import com.dalrovia.util.UiUtils;

/** Base class that does general initialization. */
public abstract class BaseActivity extends AppCompatActivity {
	
	/** The active profile. May be null if none is active. */
	protected ProfileUri profileUri;
	
	protected final ActivityHelper helper = new ActivityHelper(this);
	private ResourceKey activityConfig;
	

	/** {@inheritDoc} */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		profileUri = intent.getParcelableExtra(IntentKeys.profileUriExtra);
		// This is computed once per activity instance, so getActivityConfig reflects the resources
		// as they were at creation time.
		activityConfig = helper.createActivityConfig(getResources());
		// The theme is set before super.onCreate so that the views created afterwards use it.
		helper.applyTheme(profileUri);
		initActionBar();
		super.onCreate(savedInstanceState);
	}
	
	private void initActionBar() {
		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null) {
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setCustomView((TextView) getLayoutInflater().inflate(R.layout.action_bar_title, null));
		}
	}
	
	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null) {
			// The custom view is the TextView inflated in initActionBar; if no custom view was
			// installed, the title is set only on the activity.
			TextView actionBarTitle = (TextView) actionBar.getCustomView();
			if(actionBarTitle != null) {
				actionBarTitle.setText(title);
			}
		}
	}

	protected void applyProfile(ProfileUri profileUri) {
		helper.applyOrientation(profileUri);
	}
	
	public ResourceKey getActivityConfig() {
		return activityConfig;
	}
	
	
	/** If a notification should be shown,
	 * this shows it to the user. */
	protected void handleNotificationExtras(Intent intent) {
		// All three notification extras are removed whenever showNotification is true, even when
		// the title or message is missing and no dialog is shown.
		if(intent == null || intent.getExtras() == null) {
			return;
		}
		if(intent.getBooleanExtra("showNotification", false)) {
			// We only want to show the notification once, so delete it now from the parameters
			intent.removeExtra("showNotification");
			String title = intent.getStringExtra("notificationTitle");
			intent.removeExtra("notificationTitle");
			String message = intent.getStringExtra("notificationMessage");
			intent.removeExtra("notificationMessage");
			if(title != null && message != null) {
				UiUtils.showMessageDialog(this, title, message);
			}
		}
	}
}
