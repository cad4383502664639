/*
 * Serializes a ProfileVariableValueCriterion as a variable reference, an operator and a value. The
 * variable's type decides how the value is written and read, so the variable is read first and its
 * type is passed to getTypedValue.
 */
package com.dalrovia.droidcontrol.criteria;

import com.dalrovia.droidcontrol.profile.ProfileVariableReference;

import org.b.d;

public class ProfileVariableCodec extends CriterionCodec<ProfileVariableValueCriterion> {
    public static final ProfileVariableCodec instance = new ProfileVariableCodec();
    private ProfileVariableCodec() {
        super(CriterionType.PROFILE_VARIABLE);
    }
    
    @Override
    protected void writeFields(ProfileVariableValueCriterion criterion, d json) {
        ProfileVariableReference variableRef = criterion.getVariable();
        
        // variable
        putProfileVariableRef(json, "variable", variableRef);
        
        // operator
        putEnum(json, "operator", criterion.getOperator());
        
        // value
        putTypedValue(json, "value", variableRef.getType(), criterion.getValue());
    }
    
    @Override
    protected ProfileVariableValueCriterion readFields(d json) {
        ProfileVariableReference variableRef = getProfileVariable(json, "variable");
        ComparisonOperator operator = getEnum(json, "operator", ComparisonOperator.class);
        Object value = getTypedValue(json, "value", variableRef.getType());
        // The criterion constructor checks the decoded operator and value again against the
        // variable type, so stored data that does not match fails with IllegalArgumentException.
        return new ProfileVariableValueCriterion(variableRef, operator, value);
    }
}
