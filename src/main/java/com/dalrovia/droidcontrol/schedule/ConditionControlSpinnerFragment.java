/*
 * Base for criteria that pick a control: setup builds the list of controls of the allowed types
 * and its adapter, and bindSpinner attaches that adapter to the subclass's spinner and restores a
 * saved criterion's control. Touching the spinner opens ControlSelectionDialog instead of the
 * normal drop-down, and the dialog's onControlSelected callback updates the chosen control's note
 * and the selection. setup must run before bindSpinner and before the dialog is shown, since both
 * read config, adapter and controlTypes.
 */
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
import com.dalrovia.droidcontrol.criteria.ControlCriterion;
import com.dalrovia.droidcontrol.schedule.adapter.ScheduleItemAdapter;

import java.util.EnumSet;
import java.util.List;

public abstract class ConditionControlSpinnerFragment<C extends ControlCriterion>
        extends CriterionFragment<C> implements ControlSelectionDialog.OnControlSelectedListener {

    protected Spinner spinner;
    protected ScheduleItemAdapter adapter;
    protected Profile config;
    /**
     * Last value passed back by the selection dialog along with the control.
     */
    protected String selectedValue;

    /**
     * Empty until setup supplies the types.
     */
    private EnumSet<ControlType> controlTypes = EnumSet.noneOf(ControlType.class);

    protected abstract String getTitleArgument();

    public void setup(Context context, Profile config, EnumSet<ControlType> controlTypes) {
        this.config = config;
        this.controlTypes = controlTypes;
        List<ControlEntry> items = ControlListBuilder.buildControlItems(config, controlTypes);
        adapter = new ScheduleItemAdapter(context, items);
    }

    protected void showSelectionDialog() {
        ControlSelectionDialog dialog = new ControlSelectionDialog();
        // The dialog title fills the format string with the subclass's title argument.
        dialog.configure(getActivity(), String.format(getString(R.string.format_string_control_selection), getTitleArgument()),
                         config, this, controlTypes);
        dialog.show(getActivity().getSupportFragmentManager(), ControlSelectionDialog.TAG);
    }

    public void bindSpinner() {
        spinner.setAdapter(adapter);
        spinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    showSelectionDialog();
                }
                // Consuming every touch event keeps the spinner's own drop-down from opening; the
                // dialog opens only when the finger lifts.
                return true;
            }
        });

        if (criterion != null) {
            // The note comes from the criterion's stored context; the selection is made by control
            // id.
            adapter.updateNote(criterion.getControl(),
                               ActionCollector.findValue(config, criterion.getContext()));
            spinner.setSelection(adapter.indexOfId(criterion.getControl()));
        }
    }

    @Override
    public boolean hasSelection() {
        return spinner != null && spinner.getSelectedItem() != null;
    }

    @Override
    public void onControlSelected(ControlConfig entry, String value) {
        selectedValue = value;
        String note = ActionCollector.findValue(config, value);
        adapter.updateNote(entry.getId(), note);
        // The note is looked up from the value before the selection moves to the control's id in
        // the adapter.
        spinner.setSelection(adapter.indexOfId(entry.getId()));
    }

    protected ControlConfig getSelectedControl() {

        if (spinner == null || spinner.getSelectedItem() == null) {
            return null;
        }

        // Selected items are the ControlEntry objects built by ControlListBuilder.
        return ((ControlEntry) spinner.getSelectedItem()).getControl();
    }
}
