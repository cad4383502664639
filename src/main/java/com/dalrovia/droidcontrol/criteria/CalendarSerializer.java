/*
 * Stores a calendar criterion as the string id and the string set events, and rebuilds it through
 * the public constructor.
 */
package com.dalrovia.droidcontrol.criteria;

import java.util.Set;

public class CalendarSerializer extends CriterionCodec {
    public static final CalendarSerializer INSTANCE = new CalendarSerializer();

    @Override
    protected void writeFields(Object criterion, org.b.d parent) {
        serializeCriterion((CalendarCriterion) criterion, parent);
    }

    @Override
    protected Object readFields(org.b.d parent) {
        return deserializeCriterion(parent);
    }

    private CalendarSerializer() {
        super(CriterionType.CALENDAR);
    }

    protected void serializeCriterion(CalendarCriterion criterion, org.b.d parent) {
        putString(parent, "id", criterion.getId());
        putStringSet(parent, "events", criterion.getEvents());
    }

    protected CalendarCriterion deserializeCriterion(org.b.d parent) {
        String id = getString(parent, "id");
        Set<String> events = getStringSet(parent, "events");
        // If either value read here is null, the constructor throws IllegalArgumentException
        // instead of returning a criterion.
        return new CalendarCriterion(id, events);
    }
}
