/*
 * Stores a set-profile-variable action as the variable reference plus a value whose encoding
 * follows the variable's type.
 */
package com.dalrovia.droidcontrol.model.action;

import com.dalrovia.droidcontrol.profile.ProfileVariableReference;

public class SetProfileVariableSerializer extends ActionSerializer {
    public static final SetProfileVariableSerializer INSTANCE = new SetProfileVariableSerializer();

    @Override
    protected void writeFields(Object action, org.b.d parent) {
        serializeAction((SetProfileVariableAction) action, parent);
    }

    @Override
    protected Object readFields(org.b.d parent) {
        return deserializeAction(parent);
    }

    private SetProfileVariableSerializer() {
        super(ActionType.SET_PROFILE_VARIABLE);
    }

    protected void serializeAction(SetProfileVariableAction action, org.b.d parent) {
        ProfileVariableReference ref = action.getProfileVariableReference();
        putProfileVariableRef(parent, "variable", ref);
        // The value is written according to the reference's type, so reading has to decode it with
        // the same type.
        putTypedValue(parent, "value", ref.getType(), action.getValue());
    }

    protected SetProfileVariableAction deserializeAction(org.b.d parent) {
        ProfileVariableReference ref = getProfileVariable(parent, "variable");
        // The variable is read before the value because its getType decides how the value entry is
        // decoded.
        Object value = getTypedValue(parent, "value", ref.getType());
        return new SetProfileVariableAction(ref, value);
    }
}
