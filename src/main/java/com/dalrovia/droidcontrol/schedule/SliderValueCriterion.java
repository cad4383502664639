/*
 * Lets the user build a criterion that compares a slider control's value to a threshold. init must
 * run before onCreateView. It passes the profile and the SLIDER/SLIDER_SWITCH types to setup and
 * creates the operator adapter. onCreateView then finds the views, attaches listeners and calls
 * bindSpinner. bindSpinner installs that adapter and restores a stored criterion's operator and
 * threshold, or sets the seek bar to 50. Seek bar changes keep currentValue as progress divided by
 * max and refresh a label with the evaluated slider value and its percentage.
 * buildSliderValueCriterion reads the selected control, the operator and currentValue.
 */
package com.dalrovia.droidcontrol.schedule;

import android.content.Context;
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
import com.dalrovia.droidcontrol.config.Profile;
import com.dalrovia.droidcontrol.config.control.ControlConfig;
import com.dalrovia.droidcontrol.config.control.ControlType;
import com.dalrovia.droidcontrol.config.control.SliderConfig;
import com.dalrovia.droidcontrol.config.expression.Expression;
import com.dalrovia.droidcontrol.criteria.ComparisonOperator;
import com.dalrovia.droidcontrol.criteria.Criterion;
import com.dalrovia.droidcontrol.schedule.adapter.ComparisonOperatorAdapter;
import com.dalrovia.droidcontrol.schedule.b.SliderExpressionEvaluator;

import java.util.EnumSet;

/**
 * Fragment with controls to specify a slider value criterion.
 * 
 */
public class SliderValueCriterion extends ConditionControlSpinnerFragment {
	
    private static final EnumSet<ControlType> SUPPORTED_TYPES = EnumSet.of(ControlType.SLIDER, ControlType.SLIDER_SWITCH);
    
	private SeekBar seekBar;
	private Spinner operatorSpinner;
	private TextView valueText;
	/**
	 * Created in init. bindSpinner hands it to the operator spinner, so the spinner has no items
	 * if init has not run first.
	 */
	private ComparisonOperatorAdapter adapter;

    /**
     * This fraction, not the seek bar itself, is what buildSliderValueCriterion stores as the
     * threshold.
     */
    private double currentValue;

	@Override
	public Criterion buildCriterion() {
		return buildSliderValueCriterion();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.criterion_slider_value, container, false);

		spinner = (Spinner)view.findViewById(R.id.selected_slider_spinner);
		// Both callbacks let the parent react through onSelectionChanged. The label is recomputed
		// only when an item is actually selected.
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				onSelectionChanged();
				updateValueLabel();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				onSelectionChanged();
			}
		});

		operatorSpinner = (Spinner)view.findViewById(R.id.operator_spinner);
		seekBar = (SeekBar)view.findViewById(R.id.value_seek_bar);
		valueText = (TextView)view.findViewById(R.id.value_text);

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
				// For example, progress 75 with a maximum of 100 gives 0.75.
				SliderValueCriterion.this.currentValue = (double)progress / seekBar.getMax();
				if (spinner != null && valueText != null) {
				    updateValueLabel();
				}
			}
			
		});

		// bindSpinner is called after the seek bar listener is attached. Its setProgress therefore
		// updates currentValue and the label whenever the progress changes.
		bindSpinner();

		return view;
	}

    protected void updateValueLabel() {
        // With no control selected, the label shows the raw fraction. For example, 0.5 is shown
        // together with 50.
        double logicalValue = currentValue;
        long percentValue = Math.round(currentValue * 100d);
        // 0..100 (inclusive)

        ControlConfig controlConfig = getSelectedControl();
        if (controlConfig != null) {
            // try to transform into "real" value
            logicalValue = computeSliderValue(controlConfig);
        }
        valueText.setText(String.format(getString(R.string.slider_value_format_string), logicalValue, percentValue));
    }
	
	@Override
	public void bindSpinner() {
		super.bindSpinner();
		operatorSpinner.setAdapter(adapter);
		// select the currently stored value
        if (criterion != null) {
            // The operator is selected by the position equal to its ordinal. This relies on the
            // adapter listing operators in enum declaration order.
            operatorSpinner.setSelection(((com.dalrovia.droidcontrol.criteria.SliderValueCriterion) criterion).getOperator().ordinal());
            // The stored fraction is multiplied by 100 and rounded. For example, 0.5 gives
            // progress 50.
            seekBar.setProgress((int) Math.round(((com.dalrovia.droidcontrol.criteria.SliderValueCriterion) criterion).getValue() * 100));
        } else {
            // With no stored criterion, the seek bar starts at progress 50.
            seekBar.setProgress(50);
        }
	}

    public com.dalrovia.droidcontrol.criteria.SliderValueCriterion buildSliderValueCriterion() {
		String controlId = getSelectedControl().getId();
		ComparisonOperator operator = (ComparisonOperator)operatorSpinner.getSelectedItem(); 
		com.dalrovia.droidcontrol.criteria.SliderValueCriterion criterion =
				new com.dalrovia.droidcontrol.criteria.SliderValueCriterion(controlId, selectedValue, operator, currentValue);
		return criterion;
	}

	/**
	 * Must be called before the view is created, because onCreateView reaches bindSpinner, which
	 * uses the adapter created here.
	 */
	public void init(Context context, Profile profile) {
		super.setup(context, profile, SUPPORTED_TYPES);
		adapter = new ComparisonOperatorAdapter(context);
	}

    /**
     * Applies the slider's first WRITE expression to currentValue. It falls back to the raw
     * fraction when the control is not a SliderConfig or has no WRITE action.
     */
    protected double computeSliderValue(ControlConfig control) {
        double sliderValue;
        if (!(control instanceof SliderConfig)) {
            // shouldn't be possible
            sliderValue = currentValue;
        } else {
            ActionList actionList = ((SliderConfig) control).getSliderSequence();
            WriteAction writeAction = findWriteSequenceItem(actionList);
            if (writeAction == null) {
                // shouldn't be possible
                sliderValue = currentValue;
            } else {
                Expression expression = writeAction.getOperation();
                sliderValue = SliderExpressionEvaluator
                        .getInstance().evaluate(expression, currentValue);
            }
        }
        return sliderValue;
    }

    /**
     * Returns the first WRITE action in the sequence, or null when there is none.
     */
    private WriteAction findWriteSequenceItem(ActionList actionList) {
        WriteAction writeAction = null;
        for (Action action : actionList) {
            if (action.getType() == ActionType.WRITE) {
                writeAction = (WriteAction)action;
                break;
            }
        }
        return writeAction;
    }

    @Override
    protected String getTitleArgument() {
        return this.getString(R.string.slider);
    }

}
