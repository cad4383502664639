/*
 * Compares a profile variable against a fixed value using a comparison operator; the constructor
 * rejects any combination that the variable's type does not allow.
 */
package com.dalrovia.droidcontrol.criteria;

import com.dalrovia.droidcontrol.profile.ProfileVariableReference;
import com.dalrovia.droidcontrol.profile.ProfileVariableType;

public class ProfileVariableValueCriterion extends ProfileVariableCriterion {
    private final ComparisonOperator operator;
    private final Object value;
    
    public ProfileVariableValueCriterion(ProfileVariableReference variableReference, ComparisonOperator operator, Object value) {
        super(CriterionType.PROFILE_VARIABLE, variableReference);
        // Checks run in this order: a missing operator or value first, then whether the variable
        // type supports the operator, then whether the value matches that type. Each failure
        // throws IllegalArgumentException before any field here is set.
        if (operator == null || value == null) throw new IllegalArgumentException();
        ProfileVariableType variableType = variableReference.getType();
        if (!variableType.supportsOperator(operator)) throw new IllegalArgumentException();
        if (!variableType.matches(value)) throw new IllegalArgumentException();
        
        this.operator = operator;
        this.value = value;
    }
    private ProfileVariableValueCriterion(ProfileVariableValueCriterion copyFrom) {
        super(copyFrom);
        this.operator = copyFrom.operator;
        // The copy holds the same value object, not a duplicate of it.
        this.value = copyFrom.value;
    }
    
    @Override
    public Criterion copyAny() {
        return copy();
    }
    public ProfileVariableValueCriterion copy() {
        return new ProfileVariableValueCriterion(this);
    }
    
    public ComparisonOperator getOperator() {
        return operator;
    }
    
    public Object getValue() {
        return value;
    }
    
    @Override
    public String toString() {
        return "ProfileVariable{profileVariableReference=" + variable + ", operator=" + operator + ", value=" + value + '}';
    }
}
