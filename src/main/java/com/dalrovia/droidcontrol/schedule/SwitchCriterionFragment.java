/*
 * Edits a criterion that a chosen switch control is on or off: the spinner lists controls and the
 * toggle holds the wanted state. initialize hands the context, the profile and the three switch
 * control types to the base class's setup. buildCriterion combines the selected control's id, the
 * base's selectedValue and the toggle state.
 */
package com.dalrovia.droidcontrol.schedule;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.dalrovia.aycontrol.R;
import com.dalrovia.droidcontrol.config.Profile;
import com.dalrovia.droidcontrol.config.control.ControlType;
import com.dalrovia.droidcontrol.criteria.Criterion;
import com.dalrovia.droidcontrol.criteria.SwitchIsCriterion;

import java.util.EnumSet;

public class SwitchCriterionFragment extends ConditionControlSpinnerFragment {

    private static final EnumSet<ControlType> supportedTypes = EnumSet.of(ControlType.SWITCH, ControlType.SLIDER_SWITCH, ControlType.SNAPPER_SWITCH);

    private CompoundButton toggle;

    public Criterion createCriterion() {
        return buildCriterion();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.criterion_switch_is, container, false);

        spinner = (Spinner) view.findViewById(R.id.selected_switch_spinner);
        spinner.setOnItemSelectedListener(itemSelectedListener);

        toggle = (CompoundButton) view.findViewById(R.id.toggle_on_off);

        // Binding comes after the toggle is found, because the overridden bindSpinner sets the
        // toggle from the criterion.
        bindSpinner();

        return view;

    }

    @Override
    public void bindSpinner() {
        super.bindSpinner();
        // Only an existing criterion sets the toggle; a new one keeps the toggle's initial state
        // from the layout.
        if (criterion != null) {
            toggle.setChecked(((SwitchIsCriterion)criterion).getOn());
        }
    }

    public void initialize(Context context, Profile profile) {
        super.setup(context, profile, supportedTypes);
    }

    public SwitchIsCriterion buildCriterion() {
        String controlId = getSelectedControl().getId();
        boolean value = toggle.isChecked();
        return new SwitchIsCriterion(controlId, selectedValue, value);
    }

    @Override
    protected String getTitleArgument() {
        return getString(R.string.switch_control);
    }
}
