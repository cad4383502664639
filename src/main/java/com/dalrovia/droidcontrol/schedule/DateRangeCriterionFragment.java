/*
 * Lets the user pick a start day and an end day for a date range criterion, and builds the
 * criterion from the two pickers. onCreateView inflates the layout, finds the pickers and fills
 * them, so any criterion to be edited must be set before the view is created.
 */
package com.dalrovia.droidcontrol.schedule;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalrovia.aycontrol.R;
import com.dalrovia.droidcontrol.criteria.Criterion;
import com.dalrovia.droidcontrol.criteria.DateRangeCriterion;
import com.dalrovia.droidcontrol.criteria.DayOfMonth;
import com.dalrovia.widget.SimpleDayOfMonthPicker;

import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Set;

public class DateRangeCriterionFragment extends CriterionFragment {

	private SimpleDayOfMonthPicker fromPicker;

	private SimpleDayOfMonthPicker toPicker;
	
	@Override
	public Criterion buildCriterion() {
		return readDateRange();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.criterion_date_range, container, false);
		
		fromPicker = (SimpleDayOfMonthPicker) view.findViewById(R.id.time_from);
		toPicker = (SimpleDayOfMonthPicker) view.findViewById(R.id.time_to);
		
		populatePickers();

		return view;
	}

	/**
	 * An existing range is shown as stored, with the end picker holding the exclusive bound.
	 * Otherwise the default runs from today to the following day.
	 */
	public void populatePickers() {
		
		if (criterion != null) {
			fromPicker.setDayOfMonth(((DateRangeCriterion) criterion).getFromInclusive());
			toPicker.setDayOfMonth(((DateRangeCriterion) criterion).getToExclusive());
			
		} else {
			GregorianCalendar start = (GregorianCalendar) Calendar.getInstance();
			// Calendar.MONTH is zero-based, so January reaches DayOfMonth as 0. nextDay is given
			// the current year's leap-year flag.
			DayOfMonth from = new DayOfMonth(start.get(Calendar.DAY_OF_MONTH), start.get(Calendar.MONTH));			
			DayOfMonth to = from.nextDay(start.isLeapYear(start.get(Calendar.YEAR)));

			fromPicker.setDayOfMonth(from);
			toPicker.setDayOfMonth(to);
		}
	}

	public DateRangeCriterion readDateRange() {
		DayOfMonth fromDay = fromPicker.getDayOfMonth();
		DayOfMonth toDay = toPicker.getDayOfMonth();
		
		// The fragment offers no way to pick exceptions, so the range is built with an empty set.
		Set<DayOfMonth> exceptions = Collections.emptySet();
		
		return new DateRangeCriterion(fromDay, toDay, exceptions);
	}

	/**
	 * Both pickers always hold a day, so this fragment never blocks saving.
	 */
	@Override
	public boolean hasSelection() {
		return true;
	}
}
