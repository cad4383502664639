package com.dalrovia.droidcontrol.schedule;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;

import com.dalrovia.aycontrol.R;
import com.dalrovia.droidcontrol.controls.ControlEntry;
import com.dalrovia.droidcontrol.config.util.ActionCollector;
import com.dalrovia.droidcontrol.config.Profile;
import com.dalrovia.droidcontrol.config.control.ControlConfig;
import com.dalrovia.droidcontrol.config.control.ControlType;
import com.dalrovia.droidcontrol.model.action.ControlAction;
import com.dalrovia.droidcontrol.schedule.adapter.ScheduleItemAdapter;

import java.util.EnumSet;
import java.util.List;

/**
 * Base fragment for actions that select a control through a spinner.
 *
 * @param <A> The action to build
 */
public abstract class ActionControlSpinnerFragment<A extends ControlAction> extends ActionCriterionFragment<A>
        implements ControlSelectionDialog.OnControlSelectedListener {

    /**
     * Spinner showing the selected control
     */
    protected Spinner spinner;
    /**
     * Adapter to provide {@link com.dalrovia.droidcontrol.controls.ControlEntry}s to the Spinner
     */
    protected ScheduleItemAdapter adapter;
    /**
     * Current configuration for looking up possible controls and their hierarchy
     */
    protected Profile config;
    /**
     * Value passed along with the control chosen in the selection dialog.
     */
    protected String selectedValue;

    /**
     * Set in setup and passed to the selection dialog, so setup must run before the dialog is
     * shown.
     */
    private EnumSet<ControlType> controlTypes;

    protected abstract EnumSet<ControlType> allowedTypes();

    protected abstract String getTitleArgument();

    /**
     * Stores the configuration internally for later use, collects all eligible controls based on the
     * allowed types
     */
    public void setup(Context context, Profile config) {
        this.config = config;
        controlTypes = allowedTypes();
        List<ControlEntry> items = ControlListBuilder.buildControlItems(config, controlTypes);
        adapter = new ScheduleItemAdapter(context, items);
    }

    protected void showSelectionDialog() {
        ControlSelectionDialog dialog = new ControlSelectionDialog();
        dialog.configure(getActivity(), String.format(getString(R.string.format_string_control_selection), getTitleArgument()),
                         config, this, controlTypes);
        dialog.show(getActivity().getSupportFragmentManager(), ControlSelectionDialog.TAG);
    }

    /**
     * Binds the {@link ScheduleItemAdapter} created in {@link #setup(android.content.Context, com.dalrovia.droidcontrol.config.Profile)}
     * to the spinner, opens the selection dialog on touch and restores the selection of an existing action.
     */
    @Override
    public void initViews() {
        spinner.setAdapter(adapter);
        // Consuming every touch keeps the spinner's own dropdown from opening. The dialog opens
        // only on ACTION_UP, so each tap opens it once.
        spinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    showSelectionDialog();
                }
                return true;
            }
        });

        if (action != null) {
            // The note comes from the action's context, the same kind of value the dialog passes
            // along.
            adapter.updateNote(action.getControl(),
                               ActionCollector.findValue(config, action.getContext()));
            // Selects by currentValue, which subclasses may override to select by something other
            // than the control id.
            spinner.setSelection(adapter.indexOfId(currentValue(action)));
        }
    }

    protected String currentValue(ControlAction action) {
        return action.getControl();
    }

    /**
     * Simply checks if we made a selection yet.
     */
    @Override
    public boolean isValid() {
        return spinner != null && spinner.getSelectedItem() != null;
    }

    /**
     * Implementation of the {@link com.dalrovia.droidcontrol.schedule.ControlSelectionDialog.OnControlSelectedListener} interface that is used
     * as the callback in the selection dialog if we choose an item.
     *
     * @param entry The chosen control
     * @param value Value passed by the dialog along with the control
     */
    @Override
    public void onControlSelected(ControlConfig entry, String value) {
        selectedValue = value;

        // The value is the group name passed by the selection dialog; its looked-up note is shown
        // on the chosen entry.
        String note = ActionCollector.findValue(config, value);
        adapter.updateNote(entry.getId(), note);
        spinner.setSelection(adapter.indexOfId(entry.getId()));
    }

    /**
     * Lookup the control from the current selection.
     *
     * @return Selected control.
     */
    protected ControlConfig getSelectedControl() {

        if (spinner == null || spinner.getSelectedItem() == null) {
            return null;
        }

        return ((ControlEntry) spinner.getSelectedItem()).getControl();
    }
}
