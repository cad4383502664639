/*
 * Shows the action types the user may add, filtered by what the schedule server and profile offer,
 * and opens the details screen for the tapped type. The host must call the setters before the view
 * is created, because onCreateView reads the flags once, through getAvailableActions, to fill the
 * list. A tap passes the chosen type, the serialized server info and the profile variables to
 * ActionDetailsActivity, started for a result.
 */
package com.dalrovia.droidcontrol.schedule;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalrovia.aycontrol.R;
import com.dalrovia.droidcontrol.ProfileManager;
import com.dalrovia.droidcontrol.activity.ListConverter;
import com.dalrovia.droidcontrol.model.action.ActionType;
import com.dalrovia.droidcontrol.profile.ProfileVariable;
import com.dalrovia.droidcontrol.profile.ProfileVariableType;
import com.dalrovia.droidcontrol.schedule.adapter.ActionTypeAdapter;

import java.util.EnumSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddActionFragment extends Fragment {
	private static final Logger logger = LoggerFactory.getLogger("AddActionFragment");

	/**
	 * These flags start false, so a type whose setter is never called stays hidden.
	 */
	private boolean hasSwitches;
	private boolean hasSliders;
	private boolean hasPushButtons;
	private boolean hasBlinds;
	private boolean hasBooleanVariables;
	private boolean hasTimestampVariables;

	private ScheduleServerInfo serverInfo;
	private List<ProfileVariable> profileVariables;

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.add_action_fragment, container);
		
		EnumSet<ActionType> actions = getAvailableActions();
		
		ListView actionList = (ListView) view.findViewById(R.id.action_list_view);
		// The array keeps EnumSet order, which is ActionType's declaration order, so the list
		// order does not depend on the removal steps.
		final ActionTypeAdapter adapter = new ActionTypeAdapter(getActivity(), actions.toArray(new ActionType[actions.size()]));
		actionList.setAdapter(adapter);
		
		actionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			/* (non-Javadoc)
			 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
			 */
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ActionType type = (ActionType) adapter.getItem(position);
				openActionDetails(type);
			}
		});
		
		return view;
	}
	
	/**
	 * gather the action types that should be available to the user
	 * @return the available action types
	 */
	private EnumSet<ActionType> getAvailableActions() {
		// Starts from every ActionType and removes what the flags do not support; WAIT is never
		// removed. With only hasSwitches true, no server info and no variables, the code drops
		// SET_SLIDER, PUSH_BUTTON, PUSH_BLINDS, NOTIFICATION, SET_PROFILE_VARIABLE and both
		// timestamp types. That leaves SET_SWITCH, WAIT and any type not named here.
		EnumSet<ActionType> result = EnumSet.allOf(ActionType.class);
		if (!this.hasSwitches) {
			result.remove(ActionType.SET_SWITCH);
		}
		if (!this.hasSliders) {
			result.remove(ActionType.SET_SLIDER);
		}
		if (!this.hasPushButtons) {
			result.remove(ActionType.PUSH_BUTTON);
		}
		if (!this.hasBlinds) {
			result.remove(ActionType.PUSH_BLINDS);
		}
		if (this.serverInfo == null || this.serverInfo.getNotificationRecipients() == null || this.serverInfo.getNotificationRecipients().isEmpty()) {
			// does not support notifications or has no defined recipients
			result.remove(ActionType.NOTIFICATION);
		}
		if (!this.hasBooleanVariables) {
			result.remove(ActionType.SET_PROFILE_VARIABLE);
		}
		// One timestamp flag governs both the save and the clear type.
		if (!this.hasTimestampVariables) {
			result.remove(ActionType.SAVE_TIMESTAMP);
			result.remove(ActionType.CLEAR_TIMESTAMP);
		}
		return result;
	}

	/**
	 * opens the details activity for the given action type
	 * @param type
	 */
	private void openActionDetails(ActionType type) {
		// Without server info no details screen is opened, and the hosting activity is closed
		// instead.
		if (this.serverInfo == null) {
			getActivity().finish();
			return;
		}
		
		ProfileManager.setKeepActive(true);

		Intent i = new Intent(getActivity(), ActionDetailsActivity.class);
		i.putExtra("actionType", type);
		// Only the declared serialization exception is caught and logged. The details screen still
		// opens, without that extra.
		try { i.putExtra("ecoPilotInfo", this.serverInfo.toJson().toString()); } catch (org.b.c e) { logger.error("Error serializing ScheduleServerInfo", e); }
		i.putStringArrayListExtra("profileVariables", ListConverter.scheduleTagsToStrings(this.profileVariables));
		startActivityForResult(i, 0);
	}

	public void setSliderEnabled(boolean hasSliders) {
		this.hasSliders = hasSliders;
	}

	public void setPushButtonEnabled(boolean hasPushButtons) {
		this.hasPushButtons = hasPushButtons;
	}

	public void setBlindsEnabled(boolean hasBlinds) {
		this.hasBlinds = hasBlinds;
	}

	public void setSwitchEnabled(boolean hasSwitches) {
		this.hasSwitches = hasSwitches;
	}

	public void setServerInfo(ScheduleServerInfo serverInfo) {
		this.serverInfo = serverInfo;
	}

	/**
	 * Both variable flags are reset and then recomputed from the list, so a later call replaces an
	 * earlier outcome; null leaves both false. For example, two BOOLEAN variables set
	 * hasBooleanVariables and leave hasTimestampVariables false, which hides SAVE_TIMESTAMP and
	 * CLEAR_TIMESTAMP.
	 */
	public void setProfileVariables(List<ProfileVariable> variables) {
		this.profileVariables = variables;
		this.hasBooleanVariables = false;
		this.hasTimestampVariables = false;
		if (variables != null) {
			for (ProfileVariable var : variables) {
				ProfileVariableType type = var.getType();
				if (type == ProfileVariableType.BOOLEAN) {
					this.hasBooleanVariables = true;
				}
				else if (type == ProfileVariableType.TIMESTAMP) {
					this.hasTimestampVariables = true;
				}
			}
		}
	}
}
