/*
 * Action editor that saves a timestamp into a profile variable. The superclass is limited to
 * TIMESTAMP variables, onCreateView wires this layout's spinner into the inherited spinner field,
 * and buildAction wraps the selected variable in a SaveTimestampAction.
 */
package com.dalrovia.droidcontrol.schedule;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.dalrovia.aycontrol.R;
import com.dalrovia.droidcontrol.model.action.Action;
import com.dalrovia.droidcontrol.model.action.SaveTimestampAction;
import com.dalrovia.droidcontrol.profile.ProfileVariableType;

import java.util.EnumSet;

public class TimestampActionFragment extends VariableSpinnerFragment {
	public TimestampActionFragment() {
		// Only TIMESTAMP profile variables are offered.
		super(EnumSet.of(ProfileVariableType.TIMESTAMP));
	}

	@Override
	public Action buildAction() {
		return buildTimestampAction();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view =
				inflater.inflate(R.layout.action_save_timestamp, container, false);

		// The inherited spinner field and its listener must be set before initViews runs.
		variableSpinner = (Spinner) view.findViewById(R.id.selected_profile_variable_spinner);
		variableSpinner.setOnItemSelectedListener(itemSelectedListener);

		initViews();

		return view;
	}

	public SaveTimestampAction buildTimestampAction() {
		return new SaveTimestampAction(getSelectedVariableType());
	}

	@Override
	public boolean isValid() {
		// Valid only once getSelectedVariableType returns non-null.
		return getSelectedVariableType() != null;
	}
}
