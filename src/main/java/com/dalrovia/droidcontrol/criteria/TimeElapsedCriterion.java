/*
 * Holds a profile variable reference and a millis duration for TIME_ELAPSED. The duration must be
 * positive and the variable must be of TIMESTAMP type, and both checks run only in the public
 * constructor.
 */
package com.dalrovia.droidcontrol.criteria;

import com.dalrovia.droidcontrol.profile.ProfileVariableReference;
import com.dalrovia.droidcontrol.profile.ProfileVariableType;

public class TimeElapsedCriterion extends ProfileVariableCriterion {
    @Override
    public Criterion copyAny() {
        return duplicate();
    }

    private final long millis;

    public TimeElapsedCriterion(ProfileVariableReference variable, long millis) {
        super(CriterionType.TIME_ELAPSED, variable);

        // Zero and negative values throw IllegalArgumentException, so 1 is the smallest value
        // accepted.
        if (millis <= 0) {
            throw new IllegalArgumentException();
        }
        // The superclass constructor has already thrown for a null variable, so getType is only
        // reached on a non-null reference.
        if (variable.getType() != ProfileVariableType.TIMESTAMP) {
            throw new IllegalArgumentException();
        }

        this.millis = millis;
    }

    private TimeElapsedCriterion(TimeElapsedCriterion other) {
        super(other);
        this.millis = other.millis;
    }

    public TimeElapsedCriterion duplicate() {
        return new TimeElapsedCriterion(this);
    }

    public long getMillis() {
        return millis;
    }

    @Override
    public String toString() {
        return "TimeElapsed{profileVariableReference=" + variable + ", millis=" + millis + "}";
    }
}
