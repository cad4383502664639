/*
 * Serializes a SliderValueCriterion: the shared control and context first through the superclass,
 * then the operator and a double value.
 */
package com.dalrovia.droidcontrol.criteria;

import com.dalrovia.droidcontrol.config.control.SliderConfig;
import com.dalrovia.droidcontrol.model.RuleException;

import org.b.d;

public class SliderValueCodec extends ControlCriterionCodec<SliderValueCriterion> {
    public static final SliderValueCodec instance = new SliderValueCodec();
    private SliderValueCodec() {
        super(CriterionType.SLIDER_VALUE);
    }
    
    @Override
    protected void writeFields(SliderValueCriterion criterion, d json) {
        // control + context
        super.writeFields(criterion, json);
        
        // operator
        putEnum(json, "operator", criterion.getOperator());
        
        // value
        putDouble(json, "value", criterion.getValue());
    }
    
    @Override
    protected SliderValueCriterion readFields(d json) throws RuleException {
        // The control id is read with SliderConfig.class, tying the criterion to a slider control.
        // The context is read last and may be absent, because writeFields skips empty contexts.
        String controlAbsId = getControlId(json, "control", SliderConfig.class);
        ComparisonOperator operator = getEnum(json, "operator", ComparisonOperator.class);
        double value = getDouble(json, "value");
        String context = readContext(json);
        return new SliderValueCriterion(controlAbsId, context, operator, value);
    }
}
