/*
 * Filters a profile's variables down to the allowed types, sorts them with user-scoped variables
 * first, and backs a spinner with the result so a criterion can name one variable. loadVariables
 * must run before restoreSelection, which binds the adapter built there to the spinner a subclass
 * creates and reselects the criterion's variable by id. The static helpers are shared lookups:
 * findVariable matches a reference to a loaded variable by id, and selectedReference turns the
 * spinner's current item back into an id-and-type reference.
 */
package com.dalrovia.droidcontrol.schedule;

import android.content.Context;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalrovia.aycontrol.R;
import com.dalrovia.droidcontrol.criteria.ProfileVariableCriterion;
import com.dalrovia.droidcontrol.profile.ProfileVariable;
import com.dalrovia.droidcontrol.profile.ProfileVariableReference;
import com.dalrovia.droidcontrol.profile.ProfileVariableType;
import com.dalrovia.widget.ItemAdapter;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractVariableSpinnerFragment<C extends ProfileVariableCriterion> extends CriterionFragment<C> {

    protected Spinner variableSpinner;

    /**
     * Types a variable must have to be listed; isVariableExcluded also reads it to tell whether
     * the criterion's variable could appear at all.
     */
    private final EnumSet<ProfileVariableType> allowedTypes;
    protected List<ProfileVariable> variables;
    private ItemAdapter<ProfileVariable> adapter;

    public AbstractVariableSpinnerFragment(EnumSet<ProfileVariableType> typeFilter) {
        allowedTypes = typeFilter;
    }

    /**
     * Filtering copies the list before sorting, so the caller's list keeps its order; the adapter
     * shows each variable by its name.
     */
    public void loadVariables(Context context, List<ProfileVariable> variables) {
        this.variables = sortVariables(filterVariables(variables, allowedTypes));

        adapter = new ItemAdapter<ProfileVariable>(context, R.layout.spinner_item, this.variables) {
            @Override
            protected void bindView(int position, View itemView, ProfileVariable item) {
                ((TextView) itemView).setText(item.getName());
            }
        };
    }

    /**
     * Works on a copy and removes every variable whose type is not in the filter; null input gives
     * null.
     */
    static List<ProfileVariable> filterVariables(List<ProfileVariable> variables, EnumSet<ProfileVariableType> typeFilter) {
        List<ProfileVariable> result = null;
        if (variables != null) {
            result = new ArrayList<ProfileVariable>(variables);
            Iterator<ProfileVariable> iterator = result.iterator();
            while (iterator.hasNext()) {
                ProfileVariable variable = iterator.next();
                if (!typeFilter.contains(variable.getType())) {
                    iterator.remove();
                }
            }
        }
        return result;
    }

    static List<ProfileVariable> sortVariables(List<ProfileVariable> variables) {
        final Collator collator = Collator.getInstance();
        // Orders by scope first, then by name with the default-locale collator. Example: variables
        // in scopes "USER", "global" and "Device" come out as USER, then Device, then global, each
        // group sorted by name.
        Collections.sort(variables, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                ProfileVariable v1 = (ProfileVariable) o1;
                ProfileVariable v2 = (ProfileVariable) o2;
                int scopeComparison = compareScopes(v1.getScope(), v2.getScope());
                return scopeComparison == 0 ?
                       collator.compare(v1.getName(), v2.getName()) :
                       scopeComparison;
            }

            // "USER" scope sorts first, other scopes alphabetically
            private int compareScopes(String s1, String s2) {
                final int result;
                if (s1.equals("USER") && !s2.equals("USER")) {
                    result = -1;
                } else if (!s1.equals("USER") && s2.equals("USER")) {
                    result = 1;
                } else {
                    // Case-insensitive, so "device" and "DEVICE" count as one scope and their
                    // variables are ordered by name together.
                    result = s1.compareToIgnoreCase(s2);
                }
                return result;
            }
        });
        return variables;
    }

    public void restoreSelection() {
        if (variableSpinner == null) {
            throw new IllegalStateException("subclass has to create selectVariableSpinner");
        }
        variableSpinner.setAdapter(adapter);
        if (criterion != null) {
            // findVariable returns null for an id not in the list, and indexOf(null) then gives
            // -1, so the spinner keeps its default selection.
            int idx = variables.indexOf(findVariable(criterion.getVariable()));
            if (idx >= 0) {
                variableSpinner.setSelection(idx);
            }
        }
    }

    /**
     * True when the saved criterion's variable type is outside the allowed types, meaning that
     * variable is never listed in the spinner.
     */
    protected boolean isVariableExcluded() {
        return criterion != null && !allowedTypes.contains(criterion.getVariable().getType());
    }

    protected ProfileVariable findVariable(ProfileVariableReference variable) {
        return findVariable(variable, variables);
    }

    protected ProfileVariableReference currentReference() {
        return selectedReference(variableSpinner);
    }

    /**
     * Linear search by id only; the type held in the reference is not compared. Returns the first
     * match, or null.
     */
    static ProfileVariable findVariable(ProfileVariableReference variableRef, List<ProfileVariable> variables) {
        String variableId = variableRef.getId();
        for (ProfileVariable variable : variables) {
            if (variable.getId().equals(variableId)) {
                return variable;
            }
        }
        return null;
    }

    /**
     * Null when there is no spinner, nothing is selected, or the selected item is not a
     * ProfileVariable.
     */
    static ProfileVariableReference selectedReference(Spinner variableSpinner) {
        ProfileVariableReference varRef = null;
        if (variableSpinner != null) {
            Object item = variableSpinner.getSelectedItem();
            if (item instanceof ProfileVariable) {
                ProfileVariable variable = (ProfileVariable) item;
                varRef = new ProfileVariableReference(variable.getId(), variable.getType());
            }
        }
        return varRef;
    }
}
