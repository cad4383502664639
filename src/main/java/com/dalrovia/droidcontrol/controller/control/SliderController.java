package com.dalrovia.droidcontrol.controller.control;

import com.dalrovia.droidcontrol.config.control.SliderConfig;
import com.dalrovia.droidcontrol.proto.Realm;

/**
 * Controls the presentation of a continuous variable.
 */
public final class SliderController extends ControlState<SliderConfig> {

    /**
     * The adapter is bound to VAR_SLIDER_VALUE and built from the config's slider sequence and
     * expression.
     */
    public static SliderController create(Realm realm, SliderConfig config) {
        DoubleValueAdapter control = new DoubleValueAdapter(SliderConfig.VAR_SLIDER_VALUE,
                config.getSliderSequence(), config.getSliderExpression());
        return new SliderController(realm, config, control);
    }

    private final DoubleValueAdapter sliderControl;

    private SliderController(Realm realm, SliderConfig config, DoubleValueAdapter sliderControl) {
        super(realm, config, sliderControl);
        this.sliderControl = sliderControl;
    }

    public double getSliderValue() {
        return (Double) sliderControl.getValue();
    }

    /**
     * Only the slider variable is reloaded after the new value is formatted.
     */
    public void setSliderValue(double value) {
        sliderControl.formatDouble(value);
        reloadVariable(SliderConfig.VAR_SLIDER_VALUE);
    }
}
