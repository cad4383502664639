/*
 * Stores a set-switch action as the base control fields plus a boolean under value, and both
 * writeFields overloads go to serializeSwitch. Reading takes the control id through
 * getStringChecked with the three switch config classes, the same classes SwitchIsSerializer uses,
 * then the context and the value.
 */
package com.dalrovia.droidcontrol.model.action;

import com.dalrovia.droidcontrol.config.control.SliderSwitchConfig;
import com.dalrovia.droidcontrol.config.control.SnapperSwitchConfig;
import com.dalrovia.droidcontrol.config.control.SwitchConfig;
import com.dalrovia.droidcontrol.model.RuleException;

public class SetSwitchSerializer extends ControlActionSerializer {
    public static final SetSwitchSerializer INSTANCE = new SetSwitchSerializer();

    @Override
    protected void writeFields(ControlAction action, org.b.d parent) {
        serializeSwitch((SetSwitchAction) action, parent);
    }

    @Override
    protected void writeFields(Object action, org.b.d parent) {
        serializeSwitch((SetSwitchAction) action, parent);
    }

    @Override
    protected Object readFields(org.b.d parent) throws RuleException {
        return deserializeSwitch(parent);
    }

    private SetSwitchSerializer() {
        super(ActionType.SET_SWITCH);
    }

    protected void serializeSwitch(SetSwitchAction action, org.b.d parent) {
        // super selects the base overload that takes a ControlAction. An unqualified call would
        // reach this class's override and loop back into serializeSwitch.
        super.writeFields(action, parent);
        putBoolean(parent, "value", action.getValue());
    }

    protected SetSwitchAction deserializeSwitch(org.b.d parent) throws RuleException {
        // The three config classes passed here match those SwitchIsSerializer passes for its
        // control id.
        String control = getStringChecked(parent, "control", SwitchConfig.class, SliderSwitchConfig.class, SnapperSwitchConfig.class);
        String displayValue = readContext(parent);
        boolean value = getBoolean(parent, "value");
        return new SetSwitchAction(control, displayValue, value);
    }
}
