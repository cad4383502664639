/*
 * Holds a yearless date range, with the start inclusive and the end exclusive, plus a list of
 * exception days, all as DayOfMonth values.
 */
package com.dalrovia.droidcontrol.criteria;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class DateRangeCriterion extends Criterion {
    private final DayOfMonth fromInclusive;
    private final DayOfMonth toExclusive;
    private final List<DayOfMonth> exceptionDays;
    
    public DateRangeCriterion(DayOfMonth fromInclusive, DayOfMonth toExclusive, Set<DayOfMonth> exceptionDays) {
        super(CriterionType.DATE_RANGE);
        this.fromInclusive = fromInclusive;
        this.toExclusive = toExclusive;
        // The set is copied into a list, so later changes to the caller's set do not reach this
        // criterion; the list starts out in the set's iteration order.
        this.exceptionDays = new ArrayList<>(exceptionDays);
    }
    private DateRangeCriterion(DateRangeCriterion copyFrom) {
        super(copyFrom);
        this.fromInclusive = copyFrom.fromInclusive;
        this.toExclusive = copyFrom.toExclusive;
        // The copy gets its own exception list, so changes to one do not reach the other.
        this.exceptionDays = new ArrayList<>(copyFrom.exceptionDays);
    }
    
    @Override
    public Criterion copyAny() {
        return copy();
    }
    public DateRangeCriterion copy() {
        return new DateRangeCriterion(this);
    }
    
    public DayOfMonth getFromInclusive() {
        return fromInclusive;
    }
    
    public DayOfMonth getToExclusive() {
        return toExclusive;
    }
    
    /** Returns a list of dates, sorted in ascending order. */
    public List<DayOfMonth> getExceptionDays() {
        // Sorting uses DayOfMonth ordering by month*100+day, so 1 Feb (month 1, key 101) comes
        // before 15 Mar (month 2, key 215). The stored list itself is sorted in place and
        // returned, so the new order persists and toString shows it from then on.
        Collections.sort(exceptionDays);
        return exceptionDays;
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("DateRangeCriterion")
                .append("{fromInclusive=").append(fromInclusive)
                .append(", toExclusive=").append(toExclusive)
                .append(", exceptionDays=").append(exceptionDays)
                .append('}');
        return sb.toString();
    }
}
