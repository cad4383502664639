/*
 * Turns calendar ids into display names using a map filled once by the constructor; an unknown id,
 * or one mapped to a null name, comes back in angle brackets, e.g. "abc" gives "<abc>".
 */
package com.dalrovia.droidcontrol.description;

import com.dalrovia.calendar.CalendarMetaInfo;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Simple map driven resolver.
 */
public class MapResolver implements Resolver {

	private Map<String, String> calendarMap = new HashMap<String, String>();

	public MapResolver(final Collection<CalendarMetaInfo> c) {
		// map the calendar ids to their display names
		if (c != null) {
			for (final CalendarMetaInfo s : c) {
				// A repeated id keeps the last display name.
				calendarMap.put(s.getCalendarId(), s.getDisplayName());
			}
		}
	}

	@Override
	public String resolve(final String key) {
		String s = calendarMap.get(key);
		if (s == null) {
			s = BracketResolver.DEFAULT.resolve(key);
		}
		return s;
	}

}
