/*
 * Writes and reads a DayOfWeekCriterion as the single enum set under the key days, passing
 * Weekday.class when reading it back.
 */
package com.dalrovia.droidcontrol.criteria;

import org.b.d;

import java.util.EnumSet;

public class DayOfWeekCodec extends CriterionCodec<DayOfWeekCriterion> {
    public static final DayOfWeekCodec instance = new DayOfWeekCodec();
    private DayOfWeekCodec() {
        super(CriterionType.DAY_OF_WEEK);
    }
    
    @Override
    protected void writeFields(DayOfWeekCriterion criterion, d json) {
        // days
        putEnumSet(json, "days", criterion.getDays());
    }
    
    @Override
    protected DayOfWeekCriterion readFields(d json) {
        EnumSet<Weekday> days = getEnumSet(json, "days", Weekday.class);
        return new DayOfWeekCriterion(days);
    }
}
