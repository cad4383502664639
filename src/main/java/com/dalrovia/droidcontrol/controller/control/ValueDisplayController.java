package com.dalrovia.droidcontrol.controller.control;

import com.dalrovia.droidcontrol.config.ActionList;
import com.dalrovia.droidcontrol.config.control.ValueDisplayConfig;
import com.dalrovia.droidcontrol.proto.Realm;

/**
 * Controls the display of a read-only value.
 */
public final class ValueDisplayController extends ControlState<ValueDisplayConfig> {

    public static ValueDisplayController create(Realm realm, ValueDisplayConfig config) {
        // The action list is empty because this display is read-only: no sequence belongs to the
        // value, and the controller offers no setter.
        GenericValueAdapter control = new GenericValueAdapter(ValueDisplayConfig.VAR_VALUE,
                ActionList.create(), config.getValueExpression());
        return new ValueDisplayController(realm, config, control);
    }

    private final GenericValueAdapter valueControl;

    private ValueDisplayController(Realm realm, ValueDisplayConfig config, GenericValueAdapter valueControl) {
        super(realm, config, valueControl);
        this.valueControl = valueControl;
    }

    public Object getValue() {
        return valueControl.getValue();
    }
}
