/*
 * Stores a time range as two time-of-day entries, from and to, and rebuilds it through the
 * validating constructor.
 */
package com.dalrovia.droidcontrol.criteria;

public class TimeRangeSerializer extends CriterionCodec {
    public static final TimeRangeSerializer INSTANCE = new TimeRangeSerializer();

    @Override
    protected void writeFields(Object criterion, org.b.d parent) {
        serializeCriterion((TimeRangeCriterion) criterion, parent);
    }

    @Override
    protected Object readFields(org.b.d parent) {
        return deserializeCriterion(parent);
    }

    private TimeRangeSerializer() {
        super(CriterionType.TIME_RANGE);
    }

    protected void serializeCriterion(TimeRangeCriterion criterion, org.b.d parent) {
        putTimeOfDay(parent, "from", criterion.getFromHour(), criterion.getFromMinute());
        putTimeOfDay(parent, "to", criterion.getToHour(), criterion.getToMinute());
    }

    protected TimeRangeCriterion deserializeCriterion(org.b.d parent) {
        int[] from = getTimeOfDay(parent, "from");
        int[] to = getTimeOfDay(parent, "to");
        // Index 0 of each array is passed as the hour and index 1 as the minute, matching the
        // argument order given to putTimeOfDay when writing.
        return new TimeRangeCriterion(from[0], from[1], to[0], to[1]);
    }
}
