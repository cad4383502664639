/*
 * Lets the user pick a switch-type control and an on/off state, and turns them into a model
 * SetSwitchAction. The spinner is limited to SWITCH, SLIDER_SWITCH and SNAPPER_SWITCH controls
 * through allowedTypes. onCreateView only finds the views and hooks the spinner to the parent's
 * listener. It does not call initViews, so the toggle shows a stored action's value only after
 * initViews runs. buildSetSwitchAction combines the selected control's id, the inherited
 * selectedValue and the toggle state.
 */
package com.dalrovia.droidcontrol.schedule;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.dalrovia.aycontrol.R;
import com.dalrovia.droidcontrol.config.control.ControlType;
import com.dalrovia.droidcontrol.model.action.Action;

import java.util.EnumSet;

/**
 * Fragment with controls to specify a set switch action.
 * 
 */
public class SetSwitchAction extends ActionControlSpinnerFragment {
    private static final EnumSet<ControlType> SUPPORTED_TYPES = EnumSet.of(ControlType.SWITCH,
            ControlType.SLIDER_SWITCH, ControlType.SNAPPER_SWITCH);
    private CompoundButton toggleButton;

    @Override
    public Action buildAction() {
        return buildSetSwitchAction();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.action_set_switch, container, false);

        spinner = (Spinner) view.findViewById(R.id.selected_switch_spinner);
        spinner.setOnItemSelectedListener(itemSelectedListener);

        toggleButton = (CompoundButton) view.findViewById(R.id.toggle_on_off);

        return view;
    }

    @Override
    public void initViews() {
        super.initViews();
        if (action != null) {
            // Without a stored action the toggle keeps the state set in the layout.
            toggleButton.setChecked(((com.dalrovia.droidcontrol.model.action.SetSwitchAction) action).getValue());
        }
    }

    public com.dalrovia.droidcontrol.model.action.SetSwitchAction buildSetSwitchAction() {
        // A control must be selected, because getId is called on the result without a null check.
        String controlId = getSelectedControl().getId();
        boolean value = toggleButton.isChecked();
        com.dalrovia.droidcontrol.model.action.SetSwitchAction action =
                new com.dalrovia.droidcontrol.model.action.SetSwitchAction(controlId, selectedValue, value);
        return action;
    }

    @Override
    protected EnumSet<ControlType> allowedTypes() {
        return SUPPORTED_TYPES;
    }

    @Override
    protected String getTitleArgument() {
        return getString(R.string.switch_control);
    }
}
