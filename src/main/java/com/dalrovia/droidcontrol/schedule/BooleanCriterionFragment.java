/*
 * A criterion editor for boolean profile variables. The base spinner is limited to BOOLEAN
 * variables, and a toggle holds the value to compare against. onCreateView binds the spinner and
 * the toggle before calling restoreSelection, which copies an existing criterion's value into the
 * toggle. buildCriterion returns an EQUAL_TO comparison between the selected variable reference
 * and the toggle state.
 */
package com.dalrovia.droidcontrol.schedule;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.dalrovia.aycontrol.R;
import com.dalrovia.droidcontrol.criteria.ComparisonOperator;
import com.dalrovia.droidcontrol.criteria.Criterion;
import com.dalrovia.droidcontrol.criteria.ProfileVariableValueCriterion;
import com.dalrovia.droidcontrol.profile.ProfileVariableReference;
import com.dalrovia.droidcontrol.profile.ProfileVariableType;

import java.util.EnumSet;

public class BooleanCriterionFragment extends AbstractVariableSpinnerFragment {
    private CompoundButton toggle;

    @Override
    public Criterion buildCriterion() {
        return buildBooleanCriterion();
    }

    public BooleanCriterionFragment() {
        super(EnumSet.of(ProfileVariableType.BOOLEAN));
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedState) {
        final int layout = R.layout.criterion_boolean_profile_variable;
        final View result = inflater.inflate(layout, container, false);
        variableSpinner = (Spinner) result.findViewById(R.id.selected_profile_variable_spinner);
        variableSpinner.setOnItemSelectedListener(itemSelectedListener);
        toggle = (CompoundButton) result.findViewById(R.id.toggle_on_off);
        // Must come after the toggle lookup, because restoreSelection writes into toggle.
        restoreSelection();
        return result;
    }

    @Override
    public void restoreSelection() {
        super.restoreSelection();
        if (!isVariableExcluded()) {
            if (criterion != null) {
                final ProfileVariableValueCriterion pvc = (ProfileVariableValueCriterion) criterion;
                // Assumes an existing criterion is a ProfileVariableValueCriterion whose value is
                // a Boolean.
                toggle.setChecked((Boolean) pvc.getValue());
            }
        }
    }

    public ProfileVariableValueCriterion buildBooleanCriterion() {
        final ProfileVariableReference reference = currentReference();
        // An unchecked toggle yields false, so the criterion then matches the variable being
        // false.
        final Boolean value = toggle.isChecked();
        return new ProfileVariableValueCriterion(reference, ComparisonOperator.EQUAL_TO, value);
    }

    @Override
    public boolean hasSelection() {
        // Requires both a variable that is not excluded and a non-null reference from the spinner.
        return !isVariableExcluded() && currentReference() != null;
    }
}
