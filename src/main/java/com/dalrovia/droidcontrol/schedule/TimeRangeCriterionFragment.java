package com.dalrovia.droidcontrol.schedule;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalrovia.aycontrol.R;
import com.dalrovia.droidcontrol.criteria.Criterion;
import com.dalrovia.droidcontrol.criteria.TimeRangeCriterion;
import com.dalrovia.widget.SimpleTimePicker;

import java.util.Calendar;

/**
 * Editor for a criterion bounded by a from and a to time of day.
 */
public class TimeRangeCriterionFragment extends CriterionFragment {

    private SimpleTimePicker fromPicker;
    private SimpleTimePicker toPicker;

    public Criterion createCriterion() {
        return buildCriterion();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.criterion_time_range, container, false);

        fromPicker = (SimpleTimePicker) view.findViewById(R.id.time_from);
        toPicker = (SimpleTimePicker) view.findViewById(R.id.time_to);

        populateFromCriterion();

        return view;

    }

    public void populateFromCriterion() {
        if (criterion != null) {
            fromPicker.setHour(((TimeRangeCriterion)criterion).getFromHour());
            fromPicker.setMinute(((TimeRangeCriterion)criterion).getFromMinute());
            toPicker.setHour(((TimeRangeCriterion)criterion).getToHour());
            toPicker.setMinute(((TimeRangeCriterion)criterion).getToMinute());
        } else {
            // A new range defaults to now through one minute later, so from and to differ.
            Calendar now = Calendar.getInstance();
            int hour = now.get(Calendar.HOUR_OF_DAY);
            int minute = now.get(Calendar.MINUTE);
            fromPicker.setHour(hour);
            fromPicker.setMinute(minute);
            // Minute 59 carries into the next hour, e.g. 14:59 gives a "to" of 15:00.
            if (minute < 59) {
                toPicker.setHour(hour);
                toPicker.setMinute(minute + 1);
            } else {
                toPicker.setHour(hour+1);
                toPicker.setMinute(0);
            }
        }
    }

    public TimeRangeCriterion buildCriterion() {
        return new TimeRangeCriterion(
                fromPicker.getHour(),
                fromPicker.getMinute(),
                toPicker.getHour(),
                toPicker.getMinute()
        );
    }

    @Override
    public boolean hasSelection() {
        return true;
    }
}
