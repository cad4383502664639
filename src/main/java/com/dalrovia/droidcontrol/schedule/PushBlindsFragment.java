/*
 * Lets the user pick a blinds control from the inherited spinner and one of four radio buttons,
 * and turns that choice into a PushBlindsAction. The actionPairs table is used both ways:
 * initViews maps a stored action's direction to the radio button to check, and createActionEvent
 * maps the checked button back to a direction. onCreateView must run before initViews,
 * createActionEvent or buildAction, because it fills actionPairs and binds actionTypeGroup.
 */
package com.dalrovia.droidcontrol.schedule;

import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.dalrovia.aycontrol.R;
import com.dalrovia.droidcontrol.config.control.ControlType;
import com.dalrovia.droidcontrol.model.action.Action;
import com.dalrovia.droidcontrol.model.action.PushBlindsAction;
import com.dalrovia.droidcontrol.model.action.PushBlindsAction.BlindsDirection;

import java.util.ArrayList;
import java.util.EnumSet;

public class PushBlindsFragment extends ActionControlSpinnerFragment {

    /**
     * Only BLINDS controls are allowed; the set is shared by all instances and returned by
     * allowedTypes.
     */
    private static final EnumSet<ControlType> supportedTypes = EnumSet.of(ControlType.BLINDS);

    private RadioGroup actionTypeGroup;
    /**
     * Radio button id to direction table, one entry per button; both lookups scan it in order.
     */
    private final ArrayList<Pair<Integer, BlindsDirection>> actionPairs = new ArrayList<Pair<Integer, BlindsDirection>>();

    @SuppressWarnings("RefusedBequest")
    @Override
    public Action buildAction() {
        // The action is built here rather than by the superclass.
        return createActionEvent();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The table is filled before the views exist so later lookups never see an empty list.
        initActionPairs();
        final View rootView = inflater.inflate(R.layout.action_push_blinds, container, false);
        spinner = (Spinner) rootView.findViewById(R.id.selected_blinds_spinner);
        spinner.setOnItemSelectedListener(itemSelectedListener);
        actionTypeGroup = (RadioGroup) rootView.findViewById(R.id.blinds_action_type_radio_group);
        return rootView;
    }

    private void initActionPairs() {
        // Clearing keeps the table at four entries when the view is created again instead of
        // growing it with duplicates.
        actionPairs.clear();
        actionPairs.add(new Pair<Integer, BlindsDirection>(R.id.radio_button_up_short, BlindsDirection.UP));
        actionPairs.add(new Pair<Integer, BlindsDirection>(R.id.radio_button_down_short, BlindsDirection.DOWN));
        actionPairs.add(new Pair<Integer, PushBlindsAction.BlindsDirection>(R.id.radio_button_up_long, BlindsDirection.UP_LONG));
        actionPairs.add(new Pair<Integer, PushBlindsAction.BlindsDirection>(R.id.radio_button_down_long, BlindsDirection.DOWN_LONG));
    }

    /**
     * Reverse lookup: returns the radio button id for a direction, e.g. DOWN_LONG gives
     * R.id.radio_button_down_long; a direction not in the table, including null, throws.
     */
    private int setAction(BlindsDirection direction) {
        for (final Pair<Integer, BlindsDirection> pair : actionPairs) {
            if (pair.second == direction) {
                return pair.first;
            }
        }
        throw new IllegalArgumentException("Invalid event: " + direction);
    }

    public PushBlindsAction createActionEvent() {
        final String blindsId = getSelectedControl().getId();
        // With no button checked the id is -1, which matches no pair, so getActionFor throws;
        // callers should check isValid first.
        final BlindsDirection selectedAction = getActionFor(actionTypeGroup.getCheckedRadioButtonId());
        return new PushBlindsAction(blindsId, selectedValue, selectedAction);
    }

    private BlindsDirection getActionFor(final int id) {
        for (final Pair<Integer, BlindsDirection> pair : actionPairs) {
            // pair.first is an Integer compared with an int, so it is unboxed and the values are
            // compared.
            if (pair.first == id) {
                return pair.second;
            }
        }
        throw new IllegalStateException("Invalid blinds action selected: " + id);
    }


    @Override
    public void initViews() {
        super.initViews();
        if (action != null) {
            // Only runs when editing an existing action, whose direction selects the radio button;
            // the cast requires that action to be a PushBlindsAction.
            actionTypeGroup.check(setAction(((PushBlindsAction)action).getEvent()));
        }
    }

    @Override
    public boolean isValid() {
        // Also requires the view to have been created and some radio button to be checked, since
        // -1 means none is.
        return super.isValid() &&
                (actionTypeGroup != null && actionTypeGroup.getCheckedRadioButtonId() != -1);
    }

    @Override
    protected EnumSet<ControlType> allowedTypes() {
        return supportedTypes;
    }
    @Override
    protected String getTitleArgument() {
        return getString(R.string.blinds);
    }
}
