/*
 * Holds a start and an end time of day for TIME_RANGE, each part range-checked the same way as in
 * TimeCriterion. isEmpty turns both ends into minutes since midnight and compares them.
 */
package com.dalrovia.droidcontrol.criteria;

import java.util.Locale;

public class TimeRangeCriterion extends Criterion {
    @Override
    public Criterion copyAny() {
        return duplicate();
    }

    private final int fromHour;
    private final int fromMinute;
    private final int toHour;
    private final int toMinute;

    public TimeRangeCriterion(int fromHour, int fromMinute, int toHour, int toMinute) {
        super(CriterionType.TIME_RANGE);

        // Each of the four parts is checked on its own, and no rule ties the start to the end. A
        // start after the end is therefore accepted here and shows up only through isEmpty.
        if (fromHour < 0 || fromHour >= 24) {
            throw new IllegalArgumentException();
        }
        if (fromMinute < 0 || fromMinute >= 60) {
            throw new IllegalArgumentException();
        }
        if (toHour < 0 || toHour >= 24) {
            throw new IllegalArgumentException();
        }
        if (toMinute < 0 || toMinute >= 60) {
            throw new IllegalArgumentException();
        }

        this.fromHour = fromHour;
        this.fromMinute = fromMinute;
        this.toHour = toHour;
        this.toMinute = toMinute;
    }

    private TimeRangeCriterion(TimeRangeCriterion other) {
        super(other);
        this.fromHour = other.fromHour;
        this.fromMinute = other.fromMinute;
        this.toHour = other.toHour;
        this.toMinute = other.toMinute;
    }

    public TimeRangeCriterion duplicate() {
        return new TimeRangeCriterion(this);
    }

    public int getFromHour() {
        return fromHour;
    }

    public int getFromMinute() {
        return fromMinute;
    }

    public int getToHour() {
        return toHour;
    }

    public int getToMinute() {
        return toMinute;
    }

    @Override
    public String toString() {
        // The label is Time, as in TimeCriterion, with a [ ) pair around the two times, e.g.
        // Time{[08:30-17:00)}.
        return String.format(Locale.US, "Time{[%02d:%02d-%02d:%02d)}", fromHour, fromMinute, toHour, toMinute);
    }

    // True when the start is not before the end on the same day.
    public boolean isEmpty() {
        // For 08:30-17:00 this compares 510 >= 1020, giving false. For 22:00-06:00 it compares
        // 1320 >= 360, giving true, so a range that crosses midnight is reported empty, as is any
        // range whose two ends are equal.
        return toMinutes(fromHour, fromMinute) >= toMinutes(toHour, toMinute);
    }

    private static int toMinutes(int hour, int minute) {
        // Hour 23, minute 59 gives 1439, the largest value the constructor allows.
        return hour * 60 + minute;
    }
}
