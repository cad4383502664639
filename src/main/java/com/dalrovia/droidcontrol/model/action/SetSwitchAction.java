/*
 * Action that sets a switch control on or off. control and displayValue go to the ControlAction
 * base, and duplicate carries the boolean over through the private copy constructor.
 */
package com.dalrovia.droidcontrol.model.action;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetSwitchAction extends ControlAction {
    @SuppressWarnings("unused")
    private final static Logger LOGGER = LoggerFactory.getLogger(SetSwitchAction.class.getSimpleName());

    @Override
    public Action copy() {
        return duplicate();
    }

    private final boolean value;

    public SetSwitchAction(String control, String displayValue, boolean value) {
        super(ActionType.SET_SWITCH, control, displayValue);
        this.value = value;
    }

    private SetSwitchAction(SetSwitchAction other) {
        super(other);
        this.value = other.value;
    }

    public SetSwitchAction duplicate() {
        return new SetSwitchAction(this);
    }

    public boolean getValue() {
        return value;
    }

    @Override
    public String toString() {
        // Only control and value are printed, and the displayValue passed to the base is left out,
        // e.g. SetSwitch{s1=true}.
        return "SetSwitch{" + control + "=" + value + "}";
    }
}
