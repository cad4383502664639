package com.dalrovia.droidcontrol.criteria;

import java.util.Calendar;

/**
 * The days a DayOfWeekCriterion selects, stored by name in the rule JSON. The index is the
 * java.util.Calendar day constant (SUNDAY = 1 ... SATURDAY = 7).
 */
public enum Weekday {
    MONDAY(Calendar.MONDAY),
    TUESDAY(Calendar.TUESDAY),
    WEDNESDAY(Calendar.WEDNESDAY),
    THURSDAY(Calendar.THURSDAY),
    FRIDAY(Calendar.FRIDAY),
    SATURDAY(Calendar.SATURDAY),
    SUNDAY(Calendar.SUNDAY);

    private final int index;

    Weekday(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public int getCalendarDay() {
        return index;
    }

    public static Weekday fromIndex(int index) {
        for (Weekday day : values()) {
            if (day.index == index) {
                return day;
            }
        }
        throw new IllegalArgumentException("No weekday with index " + index);
    }
}
