/*
 * Base for criteria bound to a profile variable reference. The main constructor rejects a null
 * reference, and the copy constructor shares the source's reference.
 */
package com.dalrovia.droidcontrol.criteria;

import com.dalrovia.droidcontrol.profile.ProfileVariableReference;

public abstract class ProfileVariableCriterion extends Criterion {
    protected final ProfileVariableReference variable;

    protected ProfileVariableCriterion(CriterionType type, ProfileVariableReference variable) {
        super(type);

        // Subclass constructors can rely on variable being non-null once this constructor returns.
        if (variable == null) {
            throw new IllegalArgumentException();
        }

        this.variable = variable;
    }

    protected ProfileVariableCriterion(ProfileVariableCriterion other) {
        super(other);
        this.variable = other.variable;
    }

    public final ProfileVariableReference getVariable() {
        return variable;
    }
}
