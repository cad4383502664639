/*
 * Stores a set-slider action as the base control fields plus a double under value, and both
 * writeFields overloads go to serializeSlider. Reading gets the control id through getControlId
 * with SliderConfig, then the context, then the value.
 */
package com.dalrovia.droidcontrol.model.action;

import com.dalrovia.droidcontrol.config.control.SliderConfig;
import com.dalrovia.droidcontrol.model.RuleException;

public class SetSliderSerializer extends ControlActionSerializer {
    public static final SetSliderSerializer INSTANCE = new SetSliderSerializer();

    @Override
    protected void writeFields(ControlAction action, org.b.d parent) {
        serializeSlider((SetSliderAction) action, parent);
    }

    @Override
    protected void writeFields(Object action, org.b.d parent) {
        serializeSlider((SetSliderAction) action, parent);
    }

    @Override
    protected Object readFields(org.b.d parent) throws RuleException {
        return deserializeSlider(parent);
    }

    private SetSliderSerializer() {
        super(ActionType.SET_SLIDER);
    }

    protected void serializeSlider(SetSliderAction action, org.b.d parent) {
        // super picks the base overload that takes a ControlAction. Calling writeFields
        // unqualified would dispatch to this class's override and recurse into serializeSlider.
        super.writeFields(action, parent);
        putDouble(parent, "value", action.getValue());
    }

    protected SetSliderAction deserializeSlider(org.b.d parent) throws RuleException {
        String control = getControlId(parent, "control", SliderConfig.class);
        String displayValue = readContext(parent);
        // Any double is accepted here, because neither this code nor SetSliderAction checks the
        // value's range.
        double value = getDouble(parent, "value");
        return new SetSliderAction(control, displayValue, value);
    }
}
