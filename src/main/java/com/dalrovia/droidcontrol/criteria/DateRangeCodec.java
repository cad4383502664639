/*
 * Maps a DateRangeCriterion to and from its stored form under the keys from, to and exceptions,
 * handling the fields in the same order when writing and when reading.
 */
package com.dalrovia.droidcontrol.criteria;

import org.b.d;

import java.util.Set;

public class DateRangeCodec extends CriterionCodec<DateRangeCriterion> {
    public static final DateRangeCodec instance = new DateRangeCodec();
    private DateRangeCodec() {
        super(CriterionType.DATE_RANGE);
    }
    
    @Override
    protected void writeFields(DateRangeCriterion criterion, d json) {
        // from inclusive
        putWeekdayTime(json, "from", criterion.getFromInclusive());
        
        // to exclusive
        putWeekdayTime(json, "to", criterion.getToExclusive());
        
        // exception days
        putWeekdayTimes(json, "exceptions", criterion.getExceptionDays());
    }
    
    @Override
    protected DateRangeCriterion readFields(d json) {
        DayOfMonth fromInclusive = getWeekdayTime(json, "from");
        DayOfMonth toExclusive = getWeekdayTime(json, "to");
        // Exceptions are read into a Set, so duplicate entries in stored data collapse by
        // DayOfMonth equality, which compares month*100+day; the criterion then keeps them as a
        // list.
        Set<DayOfMonth> exceptionDays = getWeekdayTimeSet(json, "exceptions");
        return new DateRangeCriterion(fromInclusive, toExclusive, exceptionDays);
    }
}
