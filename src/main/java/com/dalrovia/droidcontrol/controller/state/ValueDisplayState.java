/*
 * Backs a display-only control whose value comes from the config's value expression through a
 * GenericValueAdapter for ValueDisplayConfig.VAR_VALUE.
 */
package com.dalrovia.droidcontrol.controller.state;

import com.dalrovia.droidcontrol.config.ActionList;
import com.dalrovia.droidcontrol.config.control.ValueDisplayConfig;
import com.dalrovia.droidcontrol.controller.control.ControlState;
import com.dalrovia.droidcontrol.controller.control.GenericValueAdapter;
import com.dalrovia.droidcontrol.proto.Realm;

/**
 * Controls the display of a read-only value.
 */
public final class ValueDisplayState extends ControlState<ValueDisplayConfig> {

    public static ValueDisplayState create(Realm realm, ValueDisplayConfig config) {
        // No sequence is read from the config: the adapter gets a fresh ActionList.create(), and
        // this state offers only getValue, with no setter or reload.
        GenericValueAdapter control = new GenericValueAdapter(ValueDisplayConfig.VAR_VALUE,
                ActionList.create(), config.getValueExpression());
        return new ValueDisplayState(realm, config, control);
    }

    private final GenericValueAdapter valueControl;

    private ValueDisplayState(Realm realm, ValueDisplayConfig config, GenericValueAdapter valueControl) {
        super(realm, config, valueControl);
        this.valueControl = valueControl;
    }

    public Object getValue() {
        return valueControl.getValue();
    }
}
