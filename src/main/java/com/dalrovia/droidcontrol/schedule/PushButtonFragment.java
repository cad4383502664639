/*
 * Builds a PushButtonAction for a button or media button control chosen in the inherited spinner.
 * The event sent depends on the selected control's ButtonConfig: when it has both an up and a down
 * sequence the user picks push or release in pushActionSpinner, otherwise the event is fixed and
 * only a label is shown. updateVisibility reapplies this after initViews and after each control
 * selection, and createButtonAction and isValid follow the same rule, so the screen and the built
 * action agree.
 */
package com.dalrovia.droidcontrol.schedule;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalrovia.aycontrol.R;
import com.dalrovia.droidcontrol.config.control.ButtonConfig;
import com.dalrovia.droidcontrol.config.control.ControlConfig;
import com.dalrovia.droidcontrol.config.control.ControlType;
import com.dalrovia.droidcontrol.model.action.Action;
import com.dalrovia.droidcontrol.model.action.PushButtonAction;
import com.dalrovia.droidcontrol.model.action.PushButtonAction.ButtonEvent;

import java.util.EnumSet;

public class PushButtonFragment extends ActionControlSpinnerFragment {

    /**
     * Both plain and media buttons are offered; the set is shared by all instances.
     */
    private static final EnumSet<ControlType> supportedTypes = EnumSet.of(ControlType.BUTTON, ControlType.MEDIA_BUTTON);
    private TextView pushTextView;
    private Spinner pushActionSpinner;

    @SuppressWarnings("RefusedBequest")
    @Override
    public Action buildAction() {
        return createButtonAction();
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.action_push_button, container, false);
        spinner = (Spinner) rootView.findViewById(R.id.selected_button_spinner);
        spinner.setOnItemSelectedListener(itemSelectedListener);
        pushTextView = (TextView) rootView.findViewById(R.id.push_text_view);
        pushActionSpinner = (Spinner) rootView.findViewById(R.id.push_action_spinner);
        // Position 0 is push and position 1 is release; createButtonAction reads the position, so
        // this order must not change.
        final String[] spinnerValues = {getString(R.string.push), getString(R.string.release)};
        final ArrayAdapter<String> pushActionAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.spinner_item, spinnerValues);
        pushActionAdapter.setDropDownViewResource(R.layout.spinner_item);
        pushActionSpinner.setAdapter(pushActionAdapter);
        return rootView;
    }

    @Override
    public void initViews() {
        super.initViews();
        updateVisibility();
    }

    private boolean hasBothSequences() {
        // True only when the selected control has non-empty up and down sequences.
        return hasUpSequence() && hasDownSequence();
    }

    private boolean hasUpSequence() {
        // Returns false before anything is selected instead of casting; the cast requires every
        // allowed control to be a ButtonConfig.
        if (spinner != null && spinner.getSelectedItem() != null) {
            final ButtonConfig control = (ButtonConfig) getSelectedControl();
            // A sequence that is present but empty counts as absent.
            return control != null && control.getButtonUpSequence() != null &&
                    control.getButtonUpSequence().size() > 0;
        }
        return false;
    }


    private boolean hasDownSequence() {
        if (spinner != null && spinner.getSelectedItem() != null) {
            final ButtonConfig control = (ButtonConfig) getSelectedControl();
            // Same checks as hasUpSequence, applied to the down sequence.
            return control != null && control.getButtonDownSequence() != null &&
                    control.getButtonDownSequence().size() > 0;
        }
        return false;
    }

    // With both sequences the user picks push or release; otherwise a fixed label is shown
    private void updateVisibility() {
        final boolean both = hasBothSequences();
        pushTextView.setVisibility(both ? View.GONE : View.VISIBLE);
        pushActionSpinner.setVisibility(both ? View.VISIBLE : View.GONE);
        if (!both) {
            // Down sequence only gives the press label; up only, or neither, gives release.
            pushTextView.setText(getString(hasDownSequence() ? R.string.press : R.string.release));
        }
    }

    @Override
    public void onControlSelected(final ControlConfig control, final String value) {
        // The selection is handled by the superclass first, then the push/release widgets are
        // refreshed for the new control.
        super.onControlSelected(control, value);
        updateVisibility();
    }

    public PushButtonAction createButtonAction() {
        final String buttonId = getSelectedControl().getId();
        // Released is the default. Traced cases: up sequence only gives BUTTON_RELEASED, down only
        // gives BUTTON_PRESSED, both with spinner position 1 gives BUTTON_RELEASED, and neither
        // also gives BUTTON_RELEASED.
        ButtonEvent buttonEvent = ButtonEvent.BUTTON_RELEASED;
        if (hasBothSequences()) {
            if (pushActionSpinner.getSelectedItemPosition() == 0) {
                buttonEvent = ButtonEvent.BUTTON_PRESSED;
            } else {
                buttonEvent = ButtonEvent.BUTTON_RELEASED;
            }
        } else if (hasDownSequence()){
            buttonEvent = ButtonEvent.BUTTON_PRESSED;
        }
        return new PushButtonAction(buttonId, this.selectedValue, buttonEvent);
    }

    @Override
    protected EnumSet<ControlType> allowedTypes() {
        return supportedTypes;
    }

    @Override
    public boolean isValid() {
        // A push/release choice is required only when the spinner is visible, that is, when both
        // sequences exist.
        return super.isValid() &&
                (!hasBothSequences() || pushActionSpinner.getSelectedItem() != null);
    }
    @Override
    protected String getTitleArgument() {
        return getString(R.string.button_control);
    }
}
