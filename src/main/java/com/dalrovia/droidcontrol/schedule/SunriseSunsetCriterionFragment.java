/*
 * Edits a sunrise/sunset criterion as an offset magnitude, a before/after choice and a
 * sunrise/sunset choice, which together encode one signed offset. The offset field clamps typed
 * values to 0..90 and reports every edit through onSelectionChanged. populateFromCriterion splits
 * a stored offset into magnitude and direction, and buildCriterion joins them back.
 */
package com.dalrovia.droidcontrol.schedule;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.dalrovia.aycontrol.R;
import com.dalrovia.droidcontrol.criteria.Criterion;
import com.dalrovia.droidcontrol.criteria.SunriseSunsetCriterion;

public class SunriseSunsetCriterionFragment extends CriterionFragment {

    private EditText offsetEditText;
    private Spinner beforeAfterSpinner;
    private Spinner sunriseSunsetSpinner;

    public Criterion createCriterion() {
        return buildCriterion();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.criterion_sunrise_sunset, container, false);

        // Array order fixes the spinner positions used below: 0 is before or sunrise, and 1 is
        // after or sunset.
        String[] beforeAfterValues = new String[] {getString(R.string.before), getString(R.string.after)};
        String[] sunriseSunsetValues = new String[] {getString(R.string.sunrise), getString(R.string.sunset)};

        offsetEditText = (EditText) view.findViewById(R.id.offset_edit_text);
        offsetEditText.addTextChangedListener(new TextWatcher() {

            // This is set while the watcher rewrites the text itself, because s.replace calls
            // afterTextChanged again.
            private boolean isUpdating = false;

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void afterTextChanged(Editable s) {
                // Save follows hasSelection, which refuses empty or unparseable text.
                onSelectionChanged();
                // The re-entrant call still reports the change above and then stops here; empty
                // text is left as it is.
                if (isUpdating || s.length() == 0) return;
                isUpdating = true;
                try {
                    // Clamps to 0..90: typing "120" becomes "90" and "-5" becomes "0", while a
                    // lone "-" fails to parse and is left as it is.
                    int value = Integer.parseInt(s.toString());
                    if (value < 0) {
                        s.replace(0, s.length(), String.valueOf(0));
                    }
                    else if (value > 90) {
                        s.replace(0, s.length(),String.valueOf(90));
                    }
                }
                catch (NumberFormatException e) { }
                finally {
                    isUpdating = false;
                }
            }
        });

        beforeAfterSpinner = (Spinner) view.findViewById(R.id.before_after_spinner);
        ArrayAdapter beforeAfterAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item_centered, beforeAfterValues);
        beforeAfterAdapter.setDropDownViewResource(R.layout.spinner_item_centered);
        beforeAfterSpinner.setAdapter(beforeAfterAdapter);

        sunriseSunsetSpinner = (Spinner) view.findViewById(R.id.sunrise_sunset_spinner);
        ArrayAdapter sunriseSunsetAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item_centered, sunriseSunsetValues);
        sunriseSunsetAdapter.setDropDownViewResource(R.layout.spinner_item_centered);
        sunriseSunsetSpinner.setAdapter(sunriseSunsetAdapter);

        if (criterion != null) {
            populateFromCriterion();
        } else {
            // A new criterion starts as "after" with offset 0; the sunrise/sunset spinner keeps
            // its first item, sunrise.
            beforeAfterSpinner.setSelection(1);
            offsetEditText.setText(String.valueOf(0));
        }

        return view;

    }

    public void populateFromCriterion() {

        // The text shows the magnitude and the spinner shows the sign: an offset of -30 gives "30"
        // with "before" at position 0.
        offsetEditText.setText(String.valueOf(Math.abs(((SunriseSunsetCriterion)criterion).getOffset())));
        beforeAfterSpinner.setSelection(((SunriseSunsetCriterion)criterion).getOffset() < 0 ? 0 : 1);
        sunriseSunsetSpinner.setSelection(((SunriseSunsetCriterion)criterion).isSunrise() ? 0 : 1);

    }

    public SunriseSunsetCriterion buildCriterion() {
        // parseInt throws on empty or unparseable text, so call this only after hasSelection
        // returns true.
        int modelOffset = Integer.parseInt(offsetEditText.getText().toString());
        // For example, "15" with "before" gives -15, and with "after" gives 15.
        int actualOffset = beforeAfterSpinner.getSelectedItemPosition() == 0 ? -modelOffset : modelOffset;
        boolean isSunrise = sunriseSunsetSpinner.getSelectedItemPosition() == 0;
        return new SunriseSunsetCriterion(isSunrise, actualOffset);
    }

    @Override
    public boolean hasSelection() {
        // Before onCreateView there is no field to check, so this reports a selection.
        if (offsetEditText == null) return true;
        try {
            Integer.parseInt(offsetEditText.getText().toString());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

}
