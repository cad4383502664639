package com.dalrovia.droidcontrol.criteria;

/**
 * Instances of this class represent a month and day number, but specifically are not bound to any
 * year.
 */
public final class DayOfMonth implements Comparable<DayOfMonth> {
    /** The maximum number of days in each month. */
    private static final int[] daysInMonth = {31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    
    /**
     * The number used internally to sort dates. This equals the ( month * 100 ) + day.  This allows
     * for easy numerical sorting.
     */
    private final int sortKey;
    
    /** The month. */
    private final int month;
    
    /** The day. */
    private final int day;
    
    //----------------------------------------------------------------------------------------------
    // CONSTRUCTORS
    //----------------------------------------------------------------------------------------------
    
    /** Constructor. */
    public DayOfMonth(int day, int month) {
        // validate
        if (month < 0 || month > 11) throw new IllegalArgumentException();
        // Arguments are day then month, with month zero-based. February accepts 29 in every year;
        // the leap-year rule lives in nextDay.
        if (day < 1 || day > daysInMonth[month]) throw new IllegalArgumentException();
        
        // set fields
        this.day = day;
        this.month = month;
        // Example: March 5 is month 2, so its key is 205. Keys order dates within a year but are
        // not day counts.
        this.sortKey = (100 * month) + day;
    }
    
    //----------------------------------------------------------------------------------------------
    // GETTERS
    //----------------------------------------------------------------------------------------------
    
    /** Identifies the day of the month, ranging from 1 to 31. */
    public int getDay() {
        return day;
    }
    
    /** Identifies the month as an integer, ranging from January = 0, to December = 11. */
    public int getMonth() {
        return month;
    }
    
    //----------------------------------------------------------------------------------------------
    // UTILITY METHODS
    //----------------------------------------------------------------------------------------------
    
    /** Identifies the next date in the year. Month rolls back to zero if overruns the end. */
    public DayOfMonth nextDay(boolean isLeapYear) {
        int nextDay = day;
        int nextMonth = month;
        DayOfMonth nextDayOfMonth;
        
        nextDay++;
        // In a common year February 28 rolls straight to March 1, skipping the 29th.
        if (nextDay == 29 && nextMonth == 1 && !isLeapYear) {
            nextDay = 1;
            nextMonth = 2;
            nextDayOfMonth = new DayOfMonth(nextDay, nextMonth);
            return nextDayOfMonth;
        }
        // In a leap year February 29 reaches 30 here and moves on to March 1.
        if (nextDay > daysInMonth[nextMonth]) {
            nextDay = 1;
            nextMonth++;
            // December 31 wraps to January 1, with no year involved.
            if (nextMonth == 12) {
                nextMonth = 0;
            }
        }
        nextDayOfMonth = new DayOfMonth(nextDay, nextMonth);
        return nextDayOfMonth;
    }
    
    /** Returns the difference between the sort keys of this date and that date; negative if this date comes first. */
    public int differenceFrom(DayOfMonth o) {
        // Only the sign is reliable: March 1 minus February 28 gives 201 - 128 = 73, not 1.
        return sortKey - o.sortKey;
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DayOfMonth that = (DayOfMonth) o;
        // Equality and hashing both use sortKey alone, consistent with compareTo.
        return sortKey == that.sortKey;
    }
    
    @Override
    public int hashCode() {
        return sortKey;
    }
    
    // --------------------------------------------------------------------------------------------
    // PROTOTYPE OVERRIDES
    // --------------------------------------------------------------------------------------------
    
    /** {@inheritDoc} */
    @Override
    public int compareTo(DayOfMonth o) {
        return differenceFrom(o);
    }
    
    /** {@inheritDoc} */
    @Override
    public String toString() {
        return "DayOfMonth" + "{day=" + day + ", month=" + month + '}';
    }
}
