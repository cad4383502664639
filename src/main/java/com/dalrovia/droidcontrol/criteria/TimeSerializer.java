/*
 * Stores a single-time criterion as one time-of-day entry under the key at.
 */
package com.dalrovia.droidcontrol.criteria;

public class TimeSerializer extends CriterionCodec {
    public static final TimeSerializer INSTANCE = new TimeSerializer();

    @Override
    protected void writeFields(Object criterion, org.b.d parent) {
        serializeCriterion((TimeCriterion) criterion, parent);
    }

    @Override
    protected Object readFields(org.b.d parent) {
        return deserializeCriterion(parent);
    }

    private TimeSerializer() {
        super(CriterionType.TIME);
    }

    protected void serializeCriterion(TimeCriterion criterion, org.b.d parent) {
        putTimeOfDay(parent, "at", criterion.getHour(), criterion.getMinute());
    }

    protected TimeCriterion deserializeCriterion(org.b.d parent) {
        int[] hours = getTimeOfDay(parent, "at");
        // hours[0] is passed as the hour and hours[1] as the minute, the same order used by
        // putTimeOfDay. The constructor then rejects parts outside 0..23 or 0..59.
        return new TimeCriterion(hours[0], hours[1]);
    }
}
