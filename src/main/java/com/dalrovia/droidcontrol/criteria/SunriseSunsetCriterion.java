/*
 * Holds a sunrise-or-sunset choice plus a signed offset for SUNRISE_SUNSET. The offset is
 * validated only in the public constructor, and duplicate copies both fields without checking them
 * again.
 */
package com.dalrovia.droidcontrol.criteria;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SunriseSunsetCriterion extends Criterion {
    @SuppressWarnings("unused")
    private final static Logger LOGGER = LoggerFactory.getLogger(SunriseSunsetCriterion.class.getSimpleName());

    @Override
    public Criterion copyAny() {
        return duplicate();
    }

    private final boolean sunrise;
    private final int offset;

    public SunriseSunsetCriterion(boolean sunrise, int offset) {
        super(CriterionType.SUNRISE_SUNSET);

        // The offset must lie strictly between -1440 and 1440. So -1439 and 1439 are accepted,
        // while -1440 or 1440 throws IllegalArgumentException.
        if (offset <= -1440 || offset >= 1440) {
            throw new IllegalArgumentException();
        }

        this.sunrise = sunrise;
        this.offset = offset;
    }

    private SunriseSunsetCriterion(SunriseSunsetCriterion other) {
        super(other);
        this.sunrise = other.sunrise;
        this.offset = other.offset;
    }

    public SunriseSunsetCriterion duplicate() {
        return new SunriseSunsetCriterion(this);
    }

    public boolean isSunrise() {
        return sunrise;
    }

    public int getOffset() {
        return offset;
    }

    @Override
    public String toString() {
        // With Locale.US, sunrise with offset -30 prints SunriseSunset{true, -30}.
        return String.format(Locale.US, "SunriseSunset{%b, %d}", sunrise, offset);
    }
}
