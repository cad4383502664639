/*
 * Stores a switch-state criterion as the control fields written by the ControlCriterionCodec base,
 * plus a boolean under value. Both writeFields overloads route to serializeCriterion. Reading
 * takes the control id through getStringChecked with the three switch config classes, then the
 * context, then the value.
 */
package com.dalrovia.droidcontrol.criteria;

import com.dalrovia.droidcontrol.config.control.SliderSwitchConfig;
import com.dalrovia.droidcontrol.config.control.SnapperSwitchConfig;
import com.dalrovia.droidcontrol.config.control.SwitchConfig;
import com.dalrovia.droidcontrol.model.RuleException;

public class SwitchIsSerializer extends ControlCriterionCodec {
    public static final SwitchIsSerializer INSTANCE = new SwitchIsSerializer();

    @Override
    protected void writeFields(ControlCriterion criterion, org.b.d parent) {
        serializeCriterion((SwitchIsCriterion) criterion, parent);
    }

    @Override
    protected void writeFields(Object criterion, org.b.d parent) {
        serializeCriterion((SwitchIsCriterion) criterion, parent);
    }

    @Override
    protected Object readFields(org.b.d parent) throws RuleException {
        return deserializeCriterion(parent);
    }

    private SwitchIsSerializer() {
        super(CriterionType.SWITCH_IS);
    }

    protected void serializeCriterion(SwitchIsCriterion criterion, org.b.d parent) {
        // super selects the base writeFields overload that takes a ControlCriterion, the most
        // specific match. A plain writeFields call would dispatch to this class's override and
        // recurse back into this method.
        super.writeFields(criterion, parent);
        putBoolean(parent, "value", criterion.getOn());
    }

    protected SwitchIsCriterion deserializeCriterion(org.b.d parent) throws RuleException {
        String control = getStringChecked(parent, "control", SwitchConfig.class, SliderSwitchConfig.class, SnapperSwitchConfig.class);
        String displayValue = readContext(parent);
        // The stored key is value, while the criterion exposes the same flag as getOn.
        boolean value = getBoolean(parent, "value");
        return new SwitchIsCriterion(control, displayValue, value);
    }
}
