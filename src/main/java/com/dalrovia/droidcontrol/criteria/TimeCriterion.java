/*
 * Holds a single time of day for the TIME criterion type, with hour limited to 0..23 and minute
 * limited to 0..59 at construction.
 */
package com.dalrovia.droidcontrol.criteria;

import java.util.Locale;

public class TimeCriterion extends Criterion {
    @Override
    public Criterion copyAny() {
        return duplicate();
    }

    private final int hour;
    private final int minute;

    public TimeCriterion(int hour, int minute) {
        super(CriterionType.TIME);

        // Out-of-range parts throw IllegalArgumentException; for example, 24:00 and 12:60 are both
        // rejected.
        if (hour < 0 || hour >= 24) {
            throw new IllegalArgumentException();
        }
        if (minute < 0 || minute >= 60) {
            throw new IllegalArgumentException();
        }

        this.hour = hour;
        this.minute = minute;
    }

    private TimeCriterion(TimeCriterion other) {
        super(other);
        this.hour = other.hour;
        this.minute = other.minute;
    }

    public TimeCriterion duplicate() {
        return new TimeCriterion(this);
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    @Override
    public String toString() {
        // Two-digit padding renders hour 7, minute 5 as Time{07:05}.
        return String.format(Locale.US, "Time{%02d:%02d}", hour, minute);
    }
}
