/*
 * Action editor that lets the user pick a timestamp variable and builds a ClearTimestampAction
 * from the selected variable's type.
 */
package com.dalrovia.droidcontrol.schedule;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.dalrovia.aycontrol.R;
import com.dalrovia.droidcontrol.model.action.Action;
import com.dalrovia.droidcontrol.model.action.ClearTimestampAction;
import com.dalrovia.droidcontrol.profile.ProfileVariableType;

import java.util.EnumSet;

public class ClearTimestampFragment extends VariableSpinnerFragment {

    public ClearTimestampFragment() {
        // Only TIMESTAMP variables are listed.
        super(EnumSet.of(ProfileVariableType.TIMESTAMP));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.action_clear_timestamp, container, false);
        variableSpinner = (Spinner) view.findViewById(R.id.selected_profile_variable_spinner);
        variableSpinner.setOnItemSelectedListener(itemSelectedListener);
        // Runs after the spinner field is set and its listener attached, since initViews works on
        // that spinner.
        initViews();
        return view;
    }

    @Override
    public Action buildAction() {
        return createAction();
    }

    public ClearTimestampAction createAction() {
        return new ClearTimestampAction(getSelectedVariableType());
    }

    @Override
    public boolean isValid() {
        // Valid once a variable type can be read from the current selection.
        return getSelectedVariableType() != null;
    }
}
