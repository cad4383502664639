/*
 * Edits a criterion that a set time has passed since a profile TIMESTAMP variable: the spinner
 * picks the variable, and four fields give days, hours, minutes and seconds. restoreSelection
 * splits a stored duration into those fields, and getElapsedMillis sums them back. hasSelection
 * accepts only a chosen variable with a positive total. Every field edit is reported through
 * onSelectionChanged.
 */
package com.dalrovia.droidcontrol.schedule;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import com.dalrovia.aycontrol.R;
import com.dalrovia.droidcontrol.criteria.Criterion;
import com.dalrovia.droidcontrol.criteria.TimeElapsedCriterion;
import com.dalrovia.droidcontrol.profile.ProfileVariableType;

import java.util.EnumSet;

public class TimeElapsedCriterionFragment extends AbstractVariableSpinnerFragment {

    private EditText daysEditText;
    private EditText hoursEditText;
    private EditText minutesEditText;
    private EditText secondsEditText;

    public Criterion createCriterion() {
        return buildCriterion();
    }

    public TimeElapsedCriterionFragment() {
        super(EnumSet.of(
                ProfileVariableType.TIMESTAMP
        ));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.criterion_time_elapsed, container, false);

        variableSpinner = (Spinner) view.findViewById(R.id.selected_profile_variable_spinner);
        variableSpinner.setOnItemSelectedListener(itemSelectedListener);

        daysEditText = (EditText) view.findViewById(R.id.edit_text_time_elapsed_days);
        daysEditText.addTextChangedListener(textWatcher);
        hoursEditText = (EditText) view.findViewById(R.id.edit_text_time_elapsed_hours);
        hoursEditText.addTextChangedListener(textWatcher);
        minutesEditText = (EditText) view.findViewById(R.id.edit_text_time_elapsed_minutes);
        minutesEditText.addTextChangedListener(textWatcher);
        secondsEditText = (EditText) view.findViewById(R.id.edit_text_time_elapsed_seconds);
        secondsEditText.addTextChangedListener(textWatcher);

        // Runs after all four fields exist, since the override writes to them.
        restoreSelection();

        return view;

    }

    @Override
    public void restoreSelection() {
        super.restoreSelection();
        // A new criterion starts at zero in every field, which hasSelection rejects until some
        // field is positive.
        if (criterion == null) {
            daysEditText.setText("0");
            hoursEditText.setText("0");
            minutesEditText.setText("0");
            secondsEditText.setText("0");
        } else {
            // Splits the duration largest unit first; for example, 93784000 ms is 93784 s, giving
            // 1 day, 2 hours, 3 minutes and 4 seconds. Sub-second milliseconds are dropped.
            long seconds = ((TimeElapsedCriterion)criterion).getMillis() / 1000;

            long willWrap = seconds / 86400;
            int days = (int)willWrap;
            // 86400L keeps this product long; the later products fit in int because the remainder
            // is then below 86400.
            seconds -= days * 86400L;

            willWrap = seconds / 3600;
            int hours = (int)willWrap;
            seconds -= hours * 3600;

            willWrap = seconds / 60;
            int minutes = (int)willWrap;
            seconds -= minutes * 60;

            daysEditText.setText(String.valueOf(days));
            hoursEditText.setText(String.valueOf(hours));
            minutesEditText.setText(String.valueOf(minutes));
            secondsEditText.setText(String.valueOf(seconds));
        }
    }

    /**
     * Call this after hasSelection; otherwise currentReference may be null and the total may be 0.
     */
    public TimeElapsedCriterion buildCriterion() {
        return new TimeElapsedCriterion(
                currentReference(),
                getElapsedMillis()
        );
    }

    @Override
    public boolean hasSelection() {
        // All-zero or blank fields give 0 and fail, as does a missing reference.
        return currentReference() != null && getElapsedMillis() > 0;
    }

    private long getElapsedMillis() {
        // The fields are null until onCreateView runs; returning 0 then makes hasSelection false.
        if (hoursEditText == null)
            return 0;
        // The sum inside the parentheses is long arithmetic, as is the multiply by 1000L.
        // For example, 1 day 2 hours gives 93600 s, or 93600000 ms.
        return 1000L *
                (86400L * parseIntField(daysEditText) +
                 3600L * parseIntField(hoursEditText) +
                 60L * parseIntField(minutesEditText) +
                 parseIntField(secondsEditText));
    }

    private int parseIntField(EditText editText) {
        // Blank or unparseable text counts as 0, so an empty field adds nothing to the total.
        int number = 0;
        try {
            number = Integer.parseInt(editText.getText().toString());
        } catch (NumberFormatException e) { /* ignore */ };
        return number;
    }

    /**
     * Shared by the four duration fields; each completed edit goes to onSelectionChanged.
     */
    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }

        @Override
        public void afterTextChanged(Editable s) {
            onSelectionChanged();
        }
    };

}
