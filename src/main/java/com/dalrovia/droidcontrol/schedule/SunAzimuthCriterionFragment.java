/*
 * Edits a sun-azimuth criterion as either one azimuth value or a from/to range, optionally
 * combined with an elevation. onCreateView binds the views and listeners, then
 * populateFromCriterion copies any existing criterion into them. Every text edit, radio click or
 * checkbox change is reported through onSelectionChanged. hasSelection checks only the fields the
 * current mode uses, and buildCriterion reads the same fields to create the SunAzimuthCriterion.
 */
package com.dalrovia.droidcontrol.schedule;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dalrovia.aycontrol.R;
import com.dalrovia.droidcontrol.criteria.Criterion;
import com.dalrovia.droidcontrol.criteria.SunAzimuthCriterion;
import com.dalrovia.geo.GeoLocation;

import java.util.Locale;

public class SunAzimuthCriterionFragment extends CriterionFragment {

    private RadioButton valueRadio;
    private RadioButton rangeRadio;
    private EditText fromEditText;
    private EditText toEditText;
    private TextView fromLabel;
    private View toBlock;
    private CheckBox includeElevationCheckBox;
    private EditText elevationEditText;
    private View elevationBlock;

    /**
     * Delegates to buildCriterion, so it carries the same requirement to call hasSelection first.
     */
    public Criterion createCriterion() {
        return buildCriterion();
    }

    public static SunAzimuthCriterionFragment newInstance(GeoLocation location) {
        SunAzimuthCriterionFragment fragment = new SunAzimuthCriterionFragment();
        fragment.setLocation(location);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.criterion_sun_azimuth, container, false);

        valueRadio = (RadioButton) view.findViewById(R.id.sun_azimuth_criterion_radio_value);
        valueRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A mode click changes which fields hasSelection reads, so it is reported even
                // though no text changed.
                setRangeMode(false);
                onSelectionChanged();
            }
        });
        rangeRadio = (RadioButton) view.findViewById(R.id.sun_azimuth_criterion_radio_range);
        rangeRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setRangeMode(true);
                onSelectionChanged();
            }
        });
        // The shared watcher is already set here because instance field initializers run before
        // onCreateView.
        fromEditText = (EditText) view.findViewById(R.id.sun_azimuth_from_edit_text);
        fromEditText.addTextChangedListener(textWatcher);
        toEditText = (EditText) view.findViewById(R.id.sun_azimuth_to_edit_text);
        toEditText.addTextChangedListener(textWatcher);
        fromLabel = (TextView) view.findViewById(R.id.sun_azimuth_from_label);
        toBlock = view.findViewById(R.id.sun_azimuth_to_block);

        includeElevationCheckBox = (CheckBox) view.findViewById(R.id.sun_azimuth_criterion_include_elevation);
        // setChecked in populateFromCriterion also fires this listener when it changes the state,
        // which keeps the elevation block in step.
        includeElevationCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setElevationVisible(isChecked);
                onSelectionChanged();
            }
        });
        elevationEditText = (EditText) view.findViewById(R.id.sun_azimuth_elevation);
        elevationEditText.addTextChangedListener(textWatcher);
        elevationBlock = view.findViewById(R.id.sun_azimuth_elevation_block);

        // Runs after every view and listener is bound, so the setText calls it makes already
        // trigger onSelectionChanged.
        populateFromCriterion();

        return view;

    }

    public void populateFromCriterion() {

        // With no criterion, the fragment starts in single-value mode with the azimuth fields left
        // unset.
        boolean rangeMode = criterion != null && ((SunAzimuthCriterion)criterion).isCheckRange();

        if (criterion != null) {
            fromEditText.setText(formatNumber(((SunAzimuthCriterion)criterion).getAzimuthFrom()));
            if (rangeMode) {
                toEditText.setText(formatNumber(((SunAzimuthCriterion)criterion).getAzimuthTo()));
            }
        }
        // The elevation field shows 0 unless the criterion already checks elevation; for example,
        // an elevation of 12.5 shows "12.5".
        double elevation = criterion != null && ((SunAzimuthCriterion)criterion).isCheckElevation() ?
                ((SunAzimuthCriterion)criterion).getElevation() : 0;
        elevationEditText.setText(formatNumber(elevation));

        valueRadio.setChecked(!rangeMode);
        rangeRadio.setChecked(rangeMode);
        setRangeMode(rangeMode);

        // A new criterion starts with elevation included, while an existing one keeps its own
        // setting.
        boolean checkElevation = criterion == null || ((SunAzimuthCriterion)criterion).isCheckElevation();
        includeElevationCheckBox.setChecked(checkElevation);
        setElevationVisible(checkElevation);

    }

    /**
     * The radio picks single value or range and the checkbox adds elevation. Unparseable text is
     * passed on as NaN, so call this only after hasSelection returns true.
     */
    public SunAzimuthCriterion buildCriterion() {
        if (valueRadio.isChecked()) {
            if (includeElevationCheckBox.isChecked())
                return SunAzimuthCriterion.ofAzimuthAndElevation(
                        parseNumber(fromEditText),
                        parseNumber(elevationEditText)
                );
            else
                return SunAzimuthCriterion.ofAzimuth(parseNumber(fromEditText));
        } else {
            if (includeElevationCheckBox.isChecked())
                return SunAzimuthCriterion.ofAzimuthRangeAndElevation(
                        parseNumber(fromEditText), parseNumber(toEditText),
                        parseNumber(elevationEditText)
                );
            else
                return SunAzimuthCriterion.ofAzimuthRange(parseNumber(fromEditText), parseNumber(toEditText));
        }
    }

    @Override
    public boolean hasSelection() {
        // Mirrors the four cases of buildCriterion, so each field it parses must hold a number
        // here; for example, range mode without elevation, with from "90" and to empty, returns
        // false.
        if (valueRadio.isChecked()) {
            if (includeElevationCheckBox.isChecked()) {
                // isValidLatitude parses without a catch, so it runs only after isNumeric has
                // passed, thanks to short-circuit &&. The elevation must lie in -90..90 inclusive.
                return isNumeric(fromEditText) && isNumeric(elevationEditText) &&
                        isValidLatitude(elevationEditText);
            } else {
                return isNumeric(fromEditText);
            }
        } else {
            if (includeElevationCheckBox.isChecked()) {
                return isNumeric(fromEditText) && isNumeric(toEditText) && isNumeric(elevationEditText) &&
                        isValidLatitude(elevationEditText);
            } else {
                return isNumeric(fromEditText) && isNumeric(toEditText);
            }
        }
    }

    private String formatNumber(double d) {
        // Whole numbers print with no decimals and others with one, under Locale.ROOT so the
        // separator is a dot: 45.0 gives "45" and 12.34 gives "12.3".
        if (d == (long)d) {
            return String.format(Locale.ROOT, "%d", (long) (d));
        } else {
            return String.format(Locale.ROOT, "%.1f", d);
        }
    }

    private boolean isNumeric(EditText editText) {
        return !Double.isNaN(parseNumber(editText));
    }

    private boolean isValidLatitude(EditText editText) {
        // This throws NumberFormatException on unparseable text, hence the isNumeric check that
        // precedes both calls.
        double number = Double.parseDouble(editText.getText().toString());
        return number >= -90 && number <= 90;
    }

    private double parseNumber(EditText editText) {
        // NaN marks empty or unparseable text, and isNumeric turns that marker into false.
        double number = Double.NaN;
        try {
            number = Double.parseDouble(editText.getText().toString());
        } catch (NumberFormatException e) { /* ignore */ };
        return number;
    }

    private void setRangeMode(boolean rangeMode) {
        // Range mode relabels the first field as the lower bound and shows the to-block; GONE
        // removes the block from the layout otherwise.
        fromLabel.setText(rangeMode ? R.string.sun_azimuth_criterion_value_from : R.string.sun_azimuth_criterion_value);
        toBlock.setVisibility(rangeMode ? View.VISIBLE : View.GONE);
    }

    private void setElevationVisible(boolean includeElevation) {
        elevationBlock.setVisibility(includeElevation ? View.VISIBLE : View.GONE);
    }

    /**
     * Shared by all three number fields; each completed edit is reported through
     * onSelectionChanged.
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
