/*
 * Lets the user pick a boolean profile variable and an on/off value, and turns them into a
 * SetProfileVariableAction. The constructor limits the inherited variable spinner to BOOLEAN
 * variables. onCreateView finds the spinner and the toggle, hooks the spinner to the parent's
 * listener, then calls initViews. initViews copies a stored action's value onto the toggle.
 * buildAction combines the spinner selection and the toggle state.
 */
package com.dalrovia.droidcontrol.schedule;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.dalrovia.aycontrol.R;
import com.dalrovia.droidcontrol.model.action.Action;
import com.dalrovia.droidcontrol.model.action.SetProfileVariableAction;
import com.dalrovia.droidcontrol.profile.ProfileVariableReference;
import com.dalrovia.droidcontrol.profile.ProfileVariableType;

import java.util.EnumSet;

/**
 * A fragment with controls for an action that sets a boolean profile variable.
 */
public class BooleanProfileVariableAction extends VariableSpinnerFragment {

    private CompoundButton toggleButton;

    @Override
    public Action buildAction() {
        return buildSetProfileVariableAction();
    }

    public BooleanProfileVariableAction() {
        super(EnumSet.of(ProfileVariableType.BOOLEAN));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.action_boolean_profile_variable, container, false);

        variableSpinner = (Spinner) view.findViewById(R.id.selected_profile_variable_spinner);
        variableSpinner.setOnItemSelectedListener(itemSelectedListener);

        toggleButton = (CompoundButton) view.findViewById(R.id.toggle_on_off);

        // This must come after toggleButton is found, because initViews calls setChecked on it and
        // would fail on a null field.
        initViews();

        return view;
    }

    @Override
    public void initViews() {
        super.initViews();
        // show the stored value on the toggle button
        if (!isSelectionInvalid() && action != null) {
            // Unboxing this cast needs the stored action's value to be a non-null Boolean. That
            // holds for actions this fragment builds.
            toggleButton.setChecked((Boolean) ((SetProfileVariableAction) action).getValue());
        }
    }

    public SetProfileVariableAction buildSetProfileVariableAction() {
        // read the selected item
        ProfileVariableReference profileVariable = getSelectedVariableType();
        // The toggle state is boxed because SetProfileVariableAction takes its value as an object.
        Boolean value = toggleButton.isChecked();
        SetProfileVariableAction action = new SetProfileVariableAction(profileVariable, value);
        return action;
    }

    @Override
    public boolean isValid() {
        // The selection must pass the parent's validity check and also resolve to a non-null
        // variable before an action can be built.
        return !isSelectionInvalid() && getSelectedVariableType() != null;
    }
}
