/*
 * Builds a row of equal-width toggle buttons, one per weekday, labelled with the locale's short
 * day names, and turns the checked ones into a day-of-week criterion. The toggles are kept in a
 * SparseArray keyed by each weekday's index, which both reading and checking use. Every click
 * calls onSelectionChanged, so the host can check hasSelection again.
 */
package com.dalrovia.droidcontrol.schedule;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.dalrovia.aycontrol.R;
import com.dalrovia.droidcontrol.criteria.Criterion;
import com.dalrovia.droidcontrol.criteria.Weekday;
import com.dalrovia.droidcontrol.criteria.DayOfWeekCriterion;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.EnumSet;

/**
 * One toggle per Weekday. The checked toggles become a DayOfWeekCriterion.
 */
public class DayOfWeekCriterionFragment extends CriterionFragment {

	/**
	 * Filled in onCreateView. It is empty until the view exists, so hasSelection is false before
	 * then.
	 */
	private final SparseArray<ToggleButton> dayToggles = new SparseArray<ToggleButton>();


	@Override
	public Criterion buildCriterion() {
		return buildDaysCriterion();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.criterion_day_of_week, container, false);

		LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.days_of_week_linear_layout);
		// getShortWeekdays is indexed by the Calendar day constants, Sunday = 1 to Saturday = 7,
		// with slot 0 empty. The lookup below relies on getIndex using that numbering.
		String[] shortDays = (new DateFormatSymbols()).getShortWeekdays();
		Weekday[] daysOfWeek = Weekday.values();

		for (Weekday day : daysOfWeek) {
			int index = day.getIndex();
			String name = shortDays[index];

			Context context = getActivity();
			ToggleButton dayToggle = new ToggleButton(context);
			// A width of 0 with weight 1, and a height of -2, which is WRAP_CONTENT, gives every
			// toggle an equal share of the row.
			dayToggle.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
			dayToggle.setText(name);
			dayToggle.setTextOff(name);
			dayToggle.setTextOn(name);
			dayToggle.setSingleLine();
			dayToggle.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			dayToggle.setPadding(-1, 0, -1, 0);
			dayToggle.setTextSize(12f);
			
			dayToggle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onSelectionChanged();
				}
			});

			dayToggles.put(index, dayToggle);

			linearLayout.addView(dayToggle);
		}

		// An existing criterion is applied once the toggles exist. checkDays only switches toggles
		// on, which is enough for freshly created ones.
		if (criterion != null) {
			checkDays();
		}

		return view;
	}

	/**
	 * EnumSet.copyOf throws IllegalArgumentException for an empty list, so at least one day must
	 * be checked; hasSelection guards this.
	 */
	public DayOfWeekCriterion buildDaysCriterion() {
		ArrayList<Weekday> days = getSelectedDays();
		return new DayOfWeekCriterion(EnumSet.copyOf(days));
	}

	private ArrayList<Weekday> getSelectedDays() {
		ArrayList<Weekday> days = new ArrayList<Weekday>();

		// SparseArray keeps its keys sorted, so the days come out in ascending index order.
		for (int i = 0; i < dayToggles.size(); ++i) {
			int dayIndex = dayToggles.keyAt(i);
			ToggleButton dayToggle = dayToggles.get(dayIndex);
			if (dayToggle.isChecked())
				days.add(Weekday.fromIndex(dayIndex));
		}

		return days;
	}

	public void checkDays() {

		for (Weekday day : ((DayOfWeekCriterion) criterion).getDays()) {
			ToggleButton dayToggle = dayToggles.get(day.getIndex());
			dayToggle.setChecked(true);
		}
	}

	@Override
	public boolean hasSelection() {
		ArrayList<Weekday> days = getSelectedDays();
		return days != null && !days.isEmpty();
	}

}
