/*
 * Compares a slider control's value with a fixed double using a comparison operator; the control
 * id and context are passed up to ControlCriterion.
 */
package com.dalrovia.droidcontrol.criteria;

public class SliderValueCriterion extends ControlCriterion {
    private final ComparisonOperator operator;
    private final double value;
    
    public SliderValueCriterion(String controlAbsId, String context, ComparisonOperator operator, double value) {
        super(CriterionType.SLIDER_VALUE, controlAbsId, context);
        // Neither the operator nor the value is checked here.
        this.operator = operator;
        this.value = value;
    }
    
    private SliderValueCriterion(SliderValueCriterion copyFrom) {
        super(copyFrom);
        this.operator = copyFrom.operator;
        this.value = copyFrom.value;
    }
    
    @Override
    public Criterion copyAny() {
        return copy();
    }
    
    public SliderValueCriterion copy() {
        return new SliderValueCriterion(this);
    }
    
    public ComparisonOperator getOperator() {
        return operator;
    }
    
    public double getValue() {
        return value;
    }
    
    @Override
    public String toString() {
        // The control id, the operator symbol and the value are run together with no separators
        // between them.
        return "SliderValue" + "{" + control + "" + operator.getSymbol() + "" + value + '}';
    }
}
