/*
 * Backs an on/off control: create wraps the config's switch sequence and expression in a
 * BooleanAdapter for SwitchConfig.VAR_SWITCH_VALUE, which ControlState receives.
 */
package com.dalrovia.droidcontrol.controller.state;

import com.dalrovia.droidcontrol.config.control.SwitchConfig;
import com.dalrovia.droidcontrol.controller.control.ControlState;
import com.dalrovia.droidcontrol.controller.control.BooleanAdapter;
import com.dalrovia.droidcontrol.proto.Realm;

/**
 * Controls the boolean presentation of a variable.
 */
public final class SwitchState extends ControlState<SwitchConfig> {

    public static SwitchState create(Realm realm, SwitchConfig config) {
        BooleanAdapter control = new BooleanAdapter(SwitchConfig.VAR_SWITCH_VALUE,
                config.getSwitchSequence(), config.getSwitchExpression());
        return new SwitchState(realm, config, control);
    }

    private final BooleanAdapter switchControl;

    private SwitchState(Realm realm, SwitchConfig config, BooleanAdapter switchControl) {
        super(realm, config, switchControl);
        this.switchControl = switchControl;
    }

    public boolean isSwitchOn() {
        return (Boolean) switchControl.getValue();
    }

    /**
     * Writes the adapter first, then reloads VAR_SWITCH_VALUE, so the reload comes after the new
     * state is in place; isSwitchOn casts the adapter's value to Boolean.
     */
    public void setSwitchOn(boolean state) {
        switchControl.setValue(state);
        reloadVariable(SwitchConfig.VAR_SWITCH_VALUE);
    }
}
