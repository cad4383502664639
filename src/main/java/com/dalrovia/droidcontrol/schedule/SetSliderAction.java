/*
 * Lets the user pick a slider control and a target position, and turns them into a model
 * SetSliderAction. The seek bar position is kept in currentValue as a fraction from 0 to 1. A seek
 * bar change or a new spinner selection refreshes a label. The label shows that fraction mapped
 * through the selected slider's write expression, together with its percentage. initViews puts the
 * seek bar at the stored action's fraction, or at the midpoint. buildSetSliderAction reads the
 * seek bar itself rather than currentValue.
 */
package com.dalrovia.droidcontrol.schedule;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalrovia.aycontrol.R;
import com.dalrovia.droidcontrol.config.ActionList;
import com.dalrovia.droidcontrol.config.ActionList.Action;
import com.dalrovia.droidcontrol.config.ActionList.ActionType;
import com.dalrovia.droidcontrol.config.ActionList.WriteAction;
import com.dalrovia.droidcontrol.config.control.ControlConfig;
import com.dalrovia.droidcontrol.config.control.ControlType;
import com.dalrovia.droidcontrol.config.control.SliderConfig;
import com.dalrovia.droidcontrol.config.expression.Expression;
import com.dalrovia.droidcontrol.schedule.b.SliderExpressionEvaluator;

import java.util.EnumSet;

/**
 * Fragment with controls to specify a set slider action.
 * 
 */
public class SetSliderAction extends ActionControlSpinnerFragment {

    /**
     * Passed to the parent through allowedTypes, so the spinner offers only slider-capable
     * controls.
     */
    private static final EnumSet<ControlType> SUPPORTED_TYPES = EnumSet.of(ControlType.SLIDER,
            ControlType.SLIDER_SWITCH);

    private SeekBar seekBar;

    private TextView valueLabel;
    
    /**
     * Updated only in onProgressChanged and read only by updateSliderLabel.
     */
    private double currentValue;

    @Override
    public com.dalrovia.droidcontrol.model.action.Action buildAction() {
        return buildSetSliderAction();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.action_set_slider, container, false);

        spinner = (Spinner) view.findViewById(R.id.selected_slider_spinner);
        // Wraps the parent's listener so its selection bookkeeping runs first. The label is then
        // recomputed against the newly selected control's expression.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                itemSelectedListener.onItemSelected(parent, view, position, id);
                updateSliderLabel();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                itemSelectedListener.onNothingSelected(parent);
            }
        });

        valueLabel = (TextView) view.findViewById(R.id.slider_value_text_view);

        seekBar = (SeekBar) view.findViewById(R.id.slider_value_seek_bar);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // do nothing
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // do nothing
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                currentValue = currentSliderFraction();
                // The label can be refreshed only once both the spinner and the label view exist.
                if (spinner != null && valueLabel != null) {
                    updateSliderLabel();
                }
            }

        });

        return view;
    }

    protected void updateSliderLabel() {
        // The fraction is rounded to a whole percent. For example, 0.375 becomes 37.5, which
        // rounds to 38.
        long percentValue = Math.round(currentValue * 100d);
        // produces values between 0 and 100 (inclusive)
        ControlConfig control = getSelectedControl();
        // The label changes only for a SliderConfig whose sequence holds a WRITE action. Otherwise
        // it keeps its previous text.
        if (control != null && control instanceof SliderConfig) {
            ActionList actionList = ((SliderConfig) control).getSliderSequence();
            WriteAction writeAction = findWriteSequenceItem(actionList);
            if (writeAction != null) {
                Expression expression = writeAction.getOperation();
                // The evaluator applies the slider's write expression to the fraction, which gives
                // the value the slider would actually write.
                double sliderValue = SliderExpressionEvaluator.getInstance().evaluate(
                        expression, currentValue);
                valueLabel.setText(String.format(getString(R.string.slider_value_format_string),
                        sliderValue, percentValue));
            }
        }
    }

    /**
     * Returns the first WRITE action in the sequence, or null when there is none.
     */
    private WriteAction findWriteSequenceItem(ActionList actionList) {
        WriteAction writeAction = null;
        for (Action action : actionList) {
            if (action.getType() == ActionType.WRITE) {
                writeAction = (WriteAction) action;
                break;
            }
        }
        return writeAction;
    }

    @Override
    public void initViews() {
        super.initViews();
        if (action != null) {
            // The stored value is a fraction, so it is scaled by the seek bar's maximum. For
            // example, 0.25 with a maximum of 100 gives progress 25. setProgress fires
            // onProgressChanged when the progress changes, which also updates currentValue and the
            // label.
            seekBar.setProgress((int) Math.round(((com.dalrovia.droidcontrol.model.action.SetSliderAction) action).getValue()
                    * seekBar.getMax()));
        } else {
            // set to 50 percent
            seekBar.setProgress((int) Math.round(0.5 * seekBar.getMax()));
        }
    }
    
    public com.dalrovia.droidcontrol.model.action.SetSliderAction buildSetSliderAction() {
        // A control must be selected, because getId is called on the result without a null check.
        String controlId = getSelectedControl().getId();
        double sliderFraction = currentSliderFraction();
        com.dalrovia.droidcontrol.model.action.SetSliderAction action =
                new com.dalrovia.droidcontrol.model.action.SetSliderAction(controlId, selectedValue, sliderFraction);
        return action;
    }

    private double currentSliderFraction() {
        // Gives progress divided by max, for example 30 out of 200 gives 0.15. Before the view
        // exists it gives 0.
        return seekBar == null ? 0 : (double) seekBar.getProgress() / seekBar.getMax();
    }

    @Override
    protected EnumSet<ControlType> allowedTypes() {
        return SUPPORTED_TYPES;
    }

    @Override
    protected String getTitleArgument() {
        return getString(R.string.slider);
    }
}
