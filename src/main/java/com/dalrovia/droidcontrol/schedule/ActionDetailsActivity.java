package com.dalrovia.droidcontrol.schedule;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;

import com.dalrovia.aycontrol.R;
import com.dalrovia.droidcontrol.ProfileManager;
import com.dalrovia.droidcontrol.activity.ListConverter;
import com.dalrovia.droidcontrol.config.Profile;
import com.dalrovia.droidcontrol.model.ControlValidator;
import com.dalrovia.droidcontrol.model.action.Action;
import com.dalrovia.droidcontrol.model.action.ActionType;
import com.dalrovia.droidcontrol.profile.ProfileVariable;
import com.dalrovia.util.UiUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Edits one schedule action. It builds the details fragment either for the "actionType" extra or
 * for the serialized action in "actionToEdit", and returns the edited action as a JSON string in
 * "actionResult".
 */
public class ActionDetailsActivity extends ScheduleServerActivity {
	private static final Logger logger = LoggerFactory.getLogger("ActionDetailsActivity");


	private ActionCriterionFragment<?> fragment;
	private Button saveButton;
	private Profile config;
	private List<ProfileVariable> profileVariables;

	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if ( intent != null ) {
			ActionType actionType = (ActionType) intent.getSerializableExtra("actionType");
			config = ProfileManager.getActiveProfile();
			profileVariables = ListConverter.stringsToScheduleTags(intent.getStringArrayListExtra("profileVariables"));
			// Any exception in here, including an unmapped type from createFragment, leaves
			// fragment null and ends in the error dialog below.
			try {
				// try to deserialize
				String actionToEdit = intent.getStringExtra("actionToEdit");
				if ( actionToEdit == null ) {
					// no serialized action param -> create new one
					fragment = createFragment(actionType);
					// show the correct action type
					showActionTitle(actionType);
				}
				else {
					// found serialized action -> create fragment for type
					Action action = Action.fromJson(new org.b.d(actionToEdit), new ControlValidator(config));
					// When editing, the type comes from the parsed action, and the "actionType"
					// extra is not used.
					showActionTitle(action.getType());
					fragment = createFragment(action.getType());
					// give initial value to fragment
					fragment.setAction(action);
				}
			}
			catch (Exception e) {
				logger.error("Error while deserializing Action", e);
			}
		}
		else {
			logger.error("ActionDetailsActivity started without passing an Action or ActionType");
		}
		// The fragment is null when the intent was missing or loading failed. The activity then
		// finishes without setting a result, so the caller sees RESULT_CANCELED.
		if ( null == fragment ) {
			UiUtils.showErrorDialog(this, R.string.error_loading_action);
			finish();
		}
		else {
			// saveButton is assigned before the commit, because the commit runs later and the
			// attached fragment may call updateSaveButton.
			setContentView(R.layout.details_activity);
			saveButton = (Button) findViewById(R.id.save_button);
			commitFragment();
		}
		UiUtils.enableOverflowMenuButton(this);
	}
	
	/**
	 * show the action titel  and icon
	 * @param actionType
	 */
	private void showActionTitle(ActionType actionType) {
		//set the image
		UiUtils.setActionBarIcon(this, actionType.getIconRes());
		//set the title
		setTitle(getString(actionType.getTitleRes()));
	}

	/**
	 * build the fragment from the current state
	 */
	private void commitFragment() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.action_details, fragment);
		ft.commit();
	}

	/**
	 * creates the details fragment for the given action type
	 * @param actionType
	 * @return
	 */
	private ActionCriterionFragment<? extends Action> createFragment(ActionType actionType) {
		ActionCriterionFragment f;
		// Every selectable ActionType needs a case here. WAIT is the only type that needs no setup
		// call.
		switch (actionType) {
		case PUSH_BLINDS:
			f = new PushBlindsFragment();
			((PushBlindsFragment) f).setup(this, config);
			break;
		case PUSH_BUTTON:
			f = new PushButtonFragment();
			((PushButtonFragment) f).setup(this, config);
			break;
		case SET_SLIDER:
			f = new SetSliderAction();
			((SetSliderAction) f).setup(this, config);
			break;
		case SET_SWITCH:
			f = new SetSwitchAction();
			((SetSwitchAction) f).setup(this, config);
			break;
		case NOTIFICATION:
			f = new NotificationActionFragment();
			((NotificationActionFragment) f).setup(this, config, scheduleServerInfo == null ? null : scheduleServerInfo.getNotificationRecipients());
			break;
		case WAIT:
			f = new WaitActionFragment();
			break;
		case SET_PROFILE_VARIABLE:
			f = new BooleanProfileVariableAction();
			((BooleanProfileVariableAction) f).setUpChoices(this, profileVariables);
			break;
		case SAVE_TIMESTAMP:
			f = new TimestampActionFragment();
			((TimestampActionFragment) f).setUpChoices(this, profileVariables);
			break;
		case CLEAR_TIMESTAMP:
			f = new ClearTimestampFragment();
			((ClearTimestampFragment) f).setUpChoices(this, profileVariables);
			break;
		default:
			throw new IllegalStateException("No Fragment defined for action type: " + actionType);
		}
		return f;
	}
	
	/**
	 * fired on 'Save' button press
	 * @param view
	 */
	public void onSave(View view) {
		Intent i = new Intent();
		// A fragment always exists here, because the save button is only shown after a fragment
		// was committed.
		i.putExtra("actionResult", fragment.buildAction().toJson().toString());
		setResult(RESULT_OK, i);
		finish();
	}

	/**
	 * fired on 'Cancel' button press
	 * @param view
	 */
	public void onCancel(View view) {
		setResult(RESULT_CANCELED);
		finish();
	}
	
	/**
	 * allow fragments to enable/disable the save button depending on the current fragment's state 
	 */
	public void updateSaveButton() {
		// Must not run before onCreate has looked up the save button.
		saveButton.setEnabled(fragment.isValid());
	}


}
