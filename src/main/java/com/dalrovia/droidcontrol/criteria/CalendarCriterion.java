/*
 * Holds a calendar id and a set of event strings for the CALENDAR criterion type, and rejects null
 * for either one at construction. duplicate goes through the private copy constructor, which skips
 * those checks because the source has already passed them.
 */
package com.dalrovia.droidcontrol.criteria;

import java.util.Locale;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CalendarCriterion extends Criterion {
    @SuppressWarnings("unused")
    private final static Logger LOGGER = LoggerFactory.getLogger(CalendarCriterion.class.getSimpleName());

    @Override
    public Criterion copyAny() {
        return duplicate();
    }

    private boolean flag = false;
    private final String id;
    private final Set<String> events;

    private CalendarCriterion(CalendarCriterion other) {
        super(other);
        this.id = other.id;
        // The copy shares the same events Set instance with the source rather than building a new
        // set.
        this.events = other.events;
    }

    public CalendarCriterion(String id, Set<String> events) {
        super(CriterionType.CALENDAR);

        if (id == null) {
            throw new IllegalArgumentException();
        }
        if (events == null) {
            throw new IllegalArgumentException();
        }

        this.id = id;
        this.events = events;
    }

    public CalendarCriterion duplicate() {
        return new CalendarCriterion(this);
    }

    public String getId() {
        return id;
    }

    public Set<String> getEvents() {
        return events;
    }

    @Override
    public String toString() {
        // Locale.US keeps the output independent of the device locale.
        return String.format(Locale.US, "Calendar{id=%s, events=%s}", id, events);
    }
}
