/*
 * Action that sets a slider control to a double value. control and displayValue go to the
 * ControlAction base, and duplicate carries the value over through the private copy constructor.
 */
package com.dalrovia.droidcontrol.model.action;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetSliderAction extends ControlAction {
    @SuppressWarnings("unused")
    private final static Logger LOGGER = LoggerFactory.getLogger(SetSliderAction.class.getSimpleName());

    @Override
    public Action copy() {
        return duplicate();
    }

    private final double value;

    public SetSliderAction(String control, String displayValue, double value) {
        super(ActionType.SET_SLIDER, control, displayValue);
        this.value = value;
    }

    private SetSliderAction(SetSliderAction other) {
        super(other);
        this.value = other.value;
    }

    public SetSliderAction duplicate() {
        return new SetSliderAction(this);
    }

    public double getValue() {
        return value;
    }

    @Override
    public String toString() {
        // Only control and value are printed, and the displayValue passed to the base is left out,
        // e.g. SetSlider{s1=0.5}.
        return "SetSlider{" + control + "=" + value + "}";
    }
}
