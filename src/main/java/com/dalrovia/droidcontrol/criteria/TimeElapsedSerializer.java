/*
 * Stores a time-elapsed criterion as a profile variable reference under variable and a long under
 * millis, and rebuilds it through the public constructor. That constructor throws
 * IllegalArgumentException for stored data with millis of zero or less, or with a variable whose
 * type is not TIMESTAMP.
 */
package com.dalrovia.droidcontrol.criteria;

import com.dalrovia.droidcontrol.profile.ProfileVariableReference;

public class TimeElapsedSerializer extends CriterionCodec {
    public static final TimeElapsedSerializer INSTANCE = new TimeElapsedSerializer();

    @Override
    protected void writeFields(Object criterion, org.b.d parent) {
        serializeCriterion((TimeElapsedCriterion) criterion, parent);
    }

    @Override
    protected Object readFields(org.b.d parent) {
        return deserializeCriterion(parent);
    }

    private TimeElapsedSerializer() {
        super(CriterionType.TIME_ELAPSED);
    }

    protected void serializeCriterion(TimeElapsedCriterion criterion, org.b.d parent) {
        putProfileVariableRef(parent, "variable", criterion.getVariable());
        putLong(parent, "millis", criterion.getMillis());
    }

    protected TimeElapsedCriterion deserializeCriterion(org.b.d parent) {
        ProfileVariableReference ref = getProfileVariable(parent, "variable");
        long millis = getLong(parent, "millis");
        return new TimeElapsedCriterion(ref, millis);
    }
}
