/*
 * Backs a slider control: create builds a DoubleValueAdapter for SliderConfig.VAR_SLIDER_VALUE
 * from the config's slider sequence and expression and passes it to ControlState.
 */
package com.dalrovia.droidcontrol.controller.state;

import com.dalrovia.droidcontrol.config.control.SliderConfig;
import com.dalrovia.droidcontrol.controller.control.ControlState;
import com.dalrovia.droidcontrol.controller.control.DoubleValueAdapter;
import com.dalrovia.droidcontrol.proto.Realm;

/**
 * Controls the presentation of a continuous variable.
 */
public final class SliderState extends ControlState<SliderConfig> {

    public static SliderState create(Realm realm, SliderConfig config) {
        DoubleValueAdapter control = new DoubleValueAdapter(SliderConfig.VAR_SLIDER_VALUE,
                config.getSliderSequence(), config.getSliderExpression());
        return new SliderState(realm, config, control);
    }

    private final DoubleValueAdapter sliderControl;

    private SliderState(Realm realm, SliderConfig config, DoubleValueAdapter sliderControl) {
        super(realm, config, sliderControl);
        this.sliderControl = sliderControl;
    }

    public double getSliderValue() {
        return (Double) sliderControl.getValue();
    }

    /**
     * Stores the new value in the adapter before reloading the slider variable, so the reload
     * comes after the new value is in place; getSliderValue's cast expects the adapter to hold a
     * Double.
     */
    public void setSliderValue(double value) {
        sliderControl.setValue(value);
        reloadVariable(SliderConfig.VAR_SLIDER_VALUE);
    }
}
