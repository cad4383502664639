/*
 * Backs a snapper control. A BooleanAdapter holds the switch variable, and the realm is kept as
 * well so that setDirection can run the config's positive or negative action sequence.
 */
package com.dalrovia.droidcontrol.controller.state;

import com.dalrovia.droidcontrol.config.ActionList;
import com.dalrovia.droidcontrol.config.control.SnapperSwitchConfig;
import com.dalrovia.droidcontrol.controller.control.ControlState;
import com.dalrovia.droidcontrol.controller.control.BooleanAdapter;
import com.dalrovia.droidcontrol.proto.Realm;

/**
 * Controls the switch-state of a snapper.
 */
public final class SnapperSwitchState extends ControlState<SnapperSwitchConfig> {
    /**
     * The same realm passed to ControlState, kept here for processEvents in setDirection.
     */
    private final Realm context;
    private final BooleanAdapter switchControl;

    public static SnapperSwitchState create(Realm realm, SnapperSwitchConfig config) {
        BooleanAdapter booleanAdapter = new BooleanAdapter(SnapperSwitchConfig.VAR_SWITCH_VALUE,
                config.getSwitchSequence(), config.getSwitchExpression());
        return new SnapperSwitchState(realm, config, booleanAdapter);
    }

    private SnapperSwitchState(Realm realm, SnapperSwitchConfig config, BooleanAdapter switchControl) {
        super(realm, config, switchControl);
        this.context = realm;
        this.switchControl = switchControl;
    }

    public boolean isSwitchOn() {
        return (Boolean) switchControl.getValue();
    }

    /**
     * Sets the switch value for the snapper.
     */
    public void setSwitchOn(boolean state) {
        switchControl.setValue(state);
        reloadVariable(SnapperSwitchConfig.VAR_SWITCH_VALUE);
    }

    /**
     * Drive the snapper switch in that direction.
     */
    public void setDirection(boolean positive) {
        // Unlike setSwitchOn, driving a direction neither changes the switch adapter nor reloads a
        // variable; it only hands the chosen ActionList to the realm. For example, true runs
        // getSnapperPositiveSequence and false runs getSnapperNegativeSequence.
        ActionList sequence = positive ? config.getSnapperPositiveSequence() :
                config.getSnapperNegativeSequence();
        context.processEvents(sequence);
    }
}
