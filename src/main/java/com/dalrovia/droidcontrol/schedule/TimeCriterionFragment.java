package com.dalrovia.droidcontrol.schedule;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalrovia.aycontrol.R;
import com.dalrovia.droidcontrol.criteria.Criterion;
import com.dalrovia.droidcontrol.criteria.TimeCriterion;
import com.dalrovia.widget.SimpleTimePicker;

import java.util.Calendar;

/**
 * Editor for a criterion that fires at one time of day.
 */
public class TimeCriterionFragment extends CriterionFragment {

    private SimpleTimePicker timePicker;

    public Criterion createCriterion() {
        return buildCriterion();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.criterion_time, container, false);

        timePicker = (SimpleTimePicker) view.findViewById(R.id.time);

        populateFromCriterion();

        return view;

    }

    public void populateFromCriterion() {
        if (criterion != null) {
            timePicker.setHour(((TimeCriterion)criterion).getHour());
            timePicker.setMinute(((TimeCriterion)criterion).getMinute());
        } else {
            // A new criterion defaults to the next multiple of five minutes after now.
            Calendar now = Calendar.getInstance();
            int hour = now.get(Calendar.HOUR_OF_DAY);
            int minute = now.get(Calendar.MINUTE);

            // Always moves strictly forward: 10:42 gives 10:45, 10:45 gives 10:50, and 10:57 gives
            // minute 62.
            minute += 5 - minute % 5;

            // Carries the overflow into the hour, e.g. minute 62 at 10 becomes 11:00.
            if (minute >= 60) {
                hour++;
                minute = 0;
            }

            timePicker.setHour(hour);
            timePicker.setMinute(minute);
        }
    }

    public TimeCriterion buildCriterion() {
        return new TimeCriterion(timePicker.getHour(), timePicker.getMinute());
    }

    @Override
    public boolean hasSelection() {
        return true;
    }
}
