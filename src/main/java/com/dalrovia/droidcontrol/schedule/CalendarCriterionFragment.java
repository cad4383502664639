/*
 * Lets the user pick one calendar and a subset of its event names, and turns that choice into a
 * CalendarCriterion. loadCalendars sorts the calendars and builds the adapter before the view
 * exists; onCreateView wires the calendar spinner and the multi-choice events spinner, then
 * restoreSelection applies either the first calendar with all events or the saved criterion. Every
 * change goes through applySelection, which refreshes both spinners from selectedCalendar and
 * selectedEvents, while selectionsByCalendar remembers each calendar's event choice so switching
 * back restores it. An empty event set means all events, both when saving and when restoring.
 */
package com.dalrovia.droidcontrol.schedule;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalrovia.aycontrol.R;
import com.dalrovia.calendar.CalendarMetaInfo;
import com.dalrovia.droidcontrol.criteria.CalendarCriterion;
import com.dalrovia.droidcontrol.criteria.Criterion;
import com.dalrovia.droidcontrol.widget.MultiSpinner;
import com.dalrovia.droidcontrol.widget.SelectionListener;
import com.dalrovia.widget.ItemAdapter;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CalendarCriterionFragment extends CriterionFragment {

    private List<CalendarMetaInfo> calendars;
    private ItemAdapter<CalendarMetaInfo> calendarAdapter;
    private Spinner calendarSpinner;

    private CalendarMetaInfo selectedCalendar;
    private List<String> eventNames;
    private Set<String> selectedEvents;
    /**
     * Event choice per calendar, kept so switching to another calendar and back restores the
     * earlier checks instead of resetting to all events.
     */
    private Map<CalendarMetaInfo, Set<String>> selectionsByCalendar = new HashMap<CalendarMetaInfo, Set<String>>();

    private MultiSpinner eventsSpinner;

    @Override
    public Criterion buildCriterion() {
        return createCriterion();
    }

    /**
     * An empty list is rejected because later code reads calendars.get(0). The list passed in is
     * sorted in place and kept as the adapter's backing list.
     */
    public void loadCalendars(Context context, List<CalendarMetaInfo> calendarList) {
        if (calendarList.isEmpty()) {
            throw new IllegalArgumentException("Criterion should not be available!");
        }

        calendars = sortCalendars(calendarList);

        calendarAdapter = new ItemAdapter<CalendarMetaInfo>(context, R.layout.spinner_item, calendars) {
            @Override
            protected void bindView(int position, View itemView, CalendarMetaInfo item) {
                ((TextView) itemView).setText(item.getDisplayName());
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.criterion_calendar, container, false);

        calendarSpinner = (Spinner) view.findViewById(R.id.selected_calendar_spinner);
        calendarSpinner.setAdapter(calendarAdapter);
        calendarSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the adapter, which is backed by the sorted calendars list.
                CalendarMetaInfo newCalendar = calendarAdapter.getItem(position);
                Set<String> selections = selectionsFor(newCalendar);
                applySelection(newCalendar, selections);
            }

            // selections remembered per calendar, defaulting to all events
            private Set<String> selectionsFor(CalendarMetaInfo calendar) {
                Set<String> selections = selectionsByCalendar.get(calendar);
                if (selections == null) {
                    // The first visit to a calendar starts with all of its events checked.
                    selections = calendar.getEventNames();
                    selectionsByCalendar.put(calendar, selections);
                }
                return selections;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // No calendar means no event names and nothing checked.
                applySelection(null, Collections.<String>emptySet());
            }
        });

        eventsSpinner = (MultiSpinner) view.findViewById(R.id.selected_events_spinner);
        eventsSpinner.setTextResources(R.string.calendar_criterion_no_events,
                                       R.string.calendar_criterion_all_events,
                                       R.plurals.calendar_criterion_n_events);
        eventsSpinner.setListener(selectionListener);

        TextView optionalDescriptionText = (TextView) view.findViewById(R.id.optional_description);
        // The description view is hidden when the layout gives it no text.
        if (optionalDescriptionText.getText().length() == 0) {
            optionalDescriptionText.setVisibility(View.GONE);
        }

        // Runs after both spinners exist, since applySelection sets both; it does nothing if
        // loadCalendars has not run.
        restoreSelection();
        return view;
    }

    public void restoreSelection() {
        if (calendars != null) {
            if (criterion == null) {
                // New criterion: the first calendar in sorted order with every event checked.
                CalendarMetaInfo newCalendar = calendars.get(0);
                applySelection(newCalendar, newCalendar.getEventNames());
            } else {
                CalendarMetaInfo newCalendar = findCalendarByName(((CalendarCriterion) criterion).getId());
                if (newCalendar == null) {
                    // The saved calendar id is no longer present, so fall back to the first
                    // calendar with nothing checked; hasSelection then stays false until the user
                    // checks an event.
                    applySelection(calendars.get(0), Collections.<String>emptySet());
                } else {
                    // an empty event set stands for all events of the calendar
                    Set<String> selection = ((CalendarCriterion) criterion).getEvents();
                    if (selection.isEmpty()) {
                        selection = newCalendar.getEventNames();
                    } else {
                        // Drops saved event names the calendar no longer has.
                        selection.retainAll(newCalendar.getEventNames());
                    }
                    selectionsByCalendar.put(newCalendar, selection);
                    applySelection(newCalendar, selection);
                }
            }
        }
    }

    private void applySelection(CalendarMetaInfo selectedCalendar, Set<String> selectedEvents) {
        // The calendar spinner's listener calls back into this method; the guard (calendar by
        // reference, events by equality) makes a repeat with the same values do nothing.
        if (this.selectedCalendar != selectedCalendar || !selectedEvents.equals(this.selectedEvents)) {
            this.selectedCalendar = selectedCalendar;
            // Event names are sorted with the collator, and this list's order is the index order
            // shared by the events spinner and the checked-state arrays.
            eventNames = selectedCalendar == null ? Collections.<String>emptyList() : sortedNames(selectedCalendar.getEventNames());
            // A copy, so later changes to the caller's set do not change the current selection.
            this.selectedEvents = new HashSet<String>(selectedEvents);
            int calendarPos = calendars.indexOf(selectedCalendar);
            calendarSpinner.setSelection(calendarPos);
            eventsSpinner.setItems(eventNames);
            eventsSpinner.setSelection(toCheckedStates(eventNames, selectedEvents));
            onSelectionChanged();
        }
    }

    private CalendarMetaInfo findCalendarByName(String name) {
        for (CalendarMetaInfo calendar : calendars) {
            if (calendar.getCalendarId().equals(name)) {
                return calendar;
            }
        }
        return null;
    }

    public CalendarCriterion createCriterion() {
        String calendarId = selectedCalendar.getCalendarId();
        // Example: calendar events {Gym, Work}; checking both stores an empty set, checking only
        // Work stores {Work}. The empty set is read back as all events, which then includes events
        // the calendar gains later.
        Set<String> events = selectedEvents.equals(selectedCalendar.getEventNames()) ?
                             Collections.<String>emptySet() :
                             selectedEvents;
        return new CalendarCriterion(calendarId, events);
    }

    @Override
    public boolean hasSelection() {
        // A calendar with no checked event does not count as a selection.
        return selectedCalendar != null && selectedEvents != null && !selectedEvents.isEmpty();
    }

    private static List<CalendarMetaInfo> sortCalendars(List<CalendarMetaInfo> calendarList) {
        final Collator collator = Collator.getInstance();
        Collections.sort(calendarList, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                CalendarMetaInfo calendar1 = (CalendarMetaInfo) o1;
                CalendarMetaInfo calendar2 = (CalendarMetaInfo) o2;
                return compareDisplayNames(calendar1, calendar2);
            }

            public int compareDisplayNames(CalendarMetaInfo calendar1, CalendarMetaInfo calendar2) {
                return collator.compare(calendar1.getDisplayName(), calendar2.getDisplayName());
            }
        });
        return calendarList;
    }

    private static List<String> sortedNames(Set<String> selectedEvents) {
        List<String> names = new ArrayList<String>(selectedEvents);
        Collections.sort(names, Collator.getInstance());
        return names;
    }

    /**
     * Example: items [A, B, C] with selection {B} gives [false, true, false].
     */
    private boolean[] toCheckedStates(List<String> items, Set<String> selection) {
        boolean[] checkedStates = new boolean[items.size()];
        for (int i = 0; i < items.size(); i++) {
            checkedStates[i] = selection.contains(items.get(i));
        }
        return checkedStates;
    }

    /**
     * Inverse of toCheckedStates; the indexes must refer to the same eventNames list the events
     * spinner was given.
     */
    private Set<String> fromCheckedStates(List<String> items, boolean[] checkedStates) {
        Set<String> selection = new HashSet<String>();
        for (int i = 0; i < checkedStates.length; i++) {
            if (checkedStates[i]) {
                selection.add(items.get(i));
            }
        }
        return selection;
    }

    private SelectionListener selectionListener = new SelectionListener() {
        @Override
        public void onSelectionChanged(boolean[] checkedStates) {
            // Stores the new set both as the current selection and as this calendar's remembered
            // choice, then notifies the fragment.
            selectedEvents = fromCheckedStates(eventNames, checkedStates);
            selectionsByCalendar.put(selectedCalendar, selectedEvents);
            CalendarCriterionFragment.this.onSelectionChanged();
        }
    };

}
