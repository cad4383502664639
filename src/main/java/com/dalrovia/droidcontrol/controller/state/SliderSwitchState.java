/*
 * Backs a combined switch and slider control with two independent adapters: a BooleanAdapter for
 * the switch variable and a DoubleValueAdapter for the slider variable. Each is built from its own
 * sequence and expression in the config, and both are passed to ControlState.
 */
package com.dalrovia.droidcontrol.controller.state;

import com.dalrovia.droidcontrol.config.control.SliderSwitchConfig;
import com.dalrovia.droidcontrol.controller.control.ControlState;
import com.dalrovia.droidcontrol.controller.control.BooleanAdapter;
import com.dalrovia.droidcontrol.controller.control.DoubleValueAdapter;
import com.dalrovia.droidcontrol.proto.Realm;

/**
 * Controls the presentation of a switch and continuous variable.
 */
public final class SliderSwitchState extends ControlState<SliderSwitchConfig> {

    public static SliderSwitchState create(Realm realm, SliderSwitchConfig config) {
        BooleanAdapter switchControl = new BooleanAdapter(SliderSwitchConfig.VAR_SWITCH_VALUE,
                config.getSwitchSequence(), config.getSwitchExpression());
        DoubleValueAdapter sliderControl = new DoubleValueAdapter(SliderSwitchConfig.VAR_SLIDER_VALUE,
                config.getSliderSequence(), config.getSliderExpression());
        return new SliderSwitchState(realm, config, switchControl, sliderControl);
    }

    private final BooleanAdapter switchControl;
    private final DoubleValueAdapter sliderControl;

    private SliderSwitchState(Realm realm, SliderSwitchConfig config, BooleanAdapter switchControl,
            DoubleValueAdapter sliderControl) {
        super(realm, config, switchControl, sliderControl);
        this.switchControl = switchControl;
        this.sliderControl = sliderControl;
    }

    public boolean isSwitchOn() {
        return (Boolean) switchControl.getValue();
    }

    /**
     * Each setter writes only its own adapter and reloads only its own variable, so turning the
     * switch on or off leaves the slider adapter untouched.
     */
    public void setSwitchOn(boolean state) {
        switchControl.setValue(state);
        reloadVariable(SliderSwitchConfig.VAR_SWITCH_VALUE);
    }

    public double getSliderValue() {
        return (Double) sliderControl.getValue();
    }

    /**
     * As with the switch, the value is stored before VAR_SLIDER_VALUE is reloaded, so the reload
     * comes after the new number is in place.
     */
    public void setSliderValue(double value) {
        sliderControl.setValue(value);
        reloadVariable(SliderSwitchConfig.VAR_SLIDER_VALUE);
    }
}
