/*
 * Holds the set of weekdays a rule may match.
 */
package com.dalrovia.droidcontrol.criteria;

import java.util.EnumSet;

public class DayOfWeekCriterion extends Criterion {
    private final EnumSet<Weekday> days;
    
    public DayOfWeekCriterion(EnumSet<Weekday> days) {
        super(CriterionType.DAY_OF_WEEK);
        // The caller's set is kept as given, not copied, so later changes to it show through
        // getDays.
        this.days = days;
    }
    private DayOfWeekCriterion(DayOfWeekCriterion copyFrom) {
        super(copyFrom);
        // EnumSet.copyOf applied to an EnumSet also works when the set is empty, and it gives the
        // copy its own independent set.
        this.days = EnumSet.copyOf(copyFrom.days);
    }
    
    @Override
    public Criterion copyAny() {
        return copy();
    }
    
    public DayOfWeekCriterion copy() {
        return new DayOfWeekCriterion(this);
    }
    
    public EnumSet<Weekday> getDays() {
        return days;
    }
    
    @Override
    public String toString() {
        return "DayOfWeek" + "{" + days + '}';
    }
}
