/*
 * Edits a sun-elevation criterion as one elevation or a from/to range, where each bound also
 * carries an AM or PM side of the day. onCreateView binds the views, then populateFromCriterion
 * fills them from any existing criterion. Text edits and mode clicks are reported through
 * onSelectionChanged. hasSelection accepts only bounds in -90..90 for the fields the mode uses,
 * and buildCriterion turns the same fields into a SunElevationCriterion.
 */
package com.dalrovia.droidcontrol.schedule;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dalrovia.aycontrol.R;
import com.dalrovia.droidcontrol.criteria.Criterion;
import com.dalrovia.droidcontrol.criteria.SunElevationCriterion;
import com.dalrovia.geo.GeoLocation;

import java.util.Locale;

public class SunElevationCriterionFragment extends CriterionFragment {

    private RadioButton valueRadio;
    private RadioButton rangeRadio;
    private EditText fromEditText;
    private EditText toEditText;
    private TextView fromLabel;
    private View toBlock;
    private RadioButton fromAmRadio;
    private RadioButton fromPmRadio;
    private RadioButton toAmRadio;
    private RadioButton toPmRadio;

    /**
     * Delegates to buildCriterion, so it carries the same requirement to call hasSelection first.
     */
    public Criterion createCriterion() {
        return buildCriterion();
    }

    public static SunElevationCriterionFragment newInstance(GeoLocation location) {
        SunElevationCriterionFragment fragment = new SunElevationCriterionFragment();
        fragment.setLocation(location);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.criterion_sun_elevation, container, false);

        valueRadio = (RadioButton) view.findViewById(R.id.sun_elevation_criterion_radio_value);
        valueRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A mode click changes which fields hasSelection reads, so it is reported even
                // though no text changed.
                setRangeMode(false);
                onSelectionChanged();
            }
        });
        rangeRadio = (RadioButton) view.findViewById(R.id.sun_elevation_criterion_radio_range);
        rangeRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setRangeMode(true);
                onSelectionChanged();
            }
        });
        // The watcher field is already set here because instance initializers run before
        // onCreateView.
        fromEditText = (EditText) view.findViewById(R.id.sun_elevation_from_edit_text);
        fromEditText.addTextChangedListener(textWatcher);
        toEditText = (EditText) view.findViewById(R.id.sun_elevation_to_edit_text);
        toEditText.addTextChangedListener(textWatcher);
        fromLabel = (TextView) view.findViewById(R.id.sun_elevation_from_label);
        toBlock = view.findViewById(R.id.sun_elevation_to_block);
        // The AM/PM radios get no listeners, so switching them reports no change; buildCriterion
        // reads them only when it runs.
        fromAmRadio = (RadioButton) view.findViewById(R.id.sun_elevation_criterion_from_am);
        fromPmRadio = (RadioButton) view.findViewById(R.id.sun_elevation_criterion_from_pm);
        toAmRadio = (RadioButton) view.findViewById(R.id.sun_elevation_criterion_to_am);
        toPmRadio = (RadioButton) view.findViewById(R.id.sun_elevation_criterion_to_pm);

        populateFromCriterion();

        return view;

    }

    public void populateFromCriterion() {

        // Without a criterion, the fragment starts in single-value mode.
        boolean rangeMode = criterion != null && ((SunElevationCriterion)criterion).isCheckRange();

        // Both pairs default to AM, and both radios of each pair are set, so a new criterion, or
        // the unused to-bound of a single-value one, shows AM.
        fromAmRadio.setChecked(true);
        fromPmRadio.setChecked(false);
        toAmRadio.setChecked(true);
        toPmRadio.setChecked(false);
        if (criterion != null) {
            fromEditText.setText(formatNumber(((SunElevationCriterion)criterion).getElevationFrom()));
            boolean am = ((SunElevationCriterion)criterion).isAnteMeridiemFrom();
            fromAmRadio.setChecked(am);
            fromPmRadio.setChecked(!am);
            // The to-bound and its AM flag are read only in range mode; otherwise the to-field is
            // left untouched.
            if (rangeMode) {
                toEditText.setText(formatNumber(((SunElevationCriterion)criterion).getElevationTo()));
                am = ((SunElevationCriterion)criterion).isAnteMeridiemTo();
                toAmRadio.setChecked(am);
                toPmRadio.setChecked(!am);
            }
        }

        valueRadio.setChecked(!rangeMode);
        rangeRadio.setChecked(rangeMode);
        setRangeMode(rangeMode);

    }

    /**
     * Only the AM radios are read; PM is implied when AM is unchecked. Unparseable text yields
     * NaN, so call this only after hasSelection.
     */
    public SunElevationCriterion buildCriterion() {
        if (valueRadio.isChecked()) {
            return SunElevationCriterion.ofElevationFrom(
                    parseNumber(fromEditText),
                    fromAmRadio.isChecked()
            );
        } else {
            return SunElevationCriterion.ofElevationRange(
                    parseNumber(fromEditText), fromAmRadio.isChecked(),
                    parseNumber(toEditText), toAmRadio.isChecked()
            );
        }
    }

    @Override
    public boolean hasSelection() {
        // Each bound must parse and lie in -90..90; for example, "95" or an empty field returns
        // false.
        if (valueRadio.isChecked()) {
            return isValidElevation(fromEditText);
        } else {
            return isValidElevation(fromEditText) && isValidElevation(toEditText);
        }
    }

    private String formatNumber(double d) {
        // Whole values print with no decimals and others with one, under Locale.ROOT: -6.0 gives
        // "-6" and -0.83 gives "-0.8".
        if (d == (long)d) {
            return String.format(Locale.ROOT, "%d", (long) (d));
        } else {
            return String.format(Locale.ROOT, "%.1f", d);
        }
    }

    private boolean isValidElevation(EditText editText) {
        double number = parseNumber(editText);
        // Both bounds are inclusive, so exactly -90 and 90 pass.
        return !Double.isNaN(number) && number >= -90 && number <= 90;
    }

    private double parseNumber(EditText editText) {
        // Empty or unparseable text yields NaN instead of throwing.
        double number = Double.NaN;
        try {
            number = Double.parseDouble(editText.getText().toString());
        } catch (NumberFormatException e) { /* ignore */ };
        return number;
    }

    private void setRangeMode(boolean rangeMode) {
        // Range mode relabels the first field as the lower bound and shows the to-block; GONE
        // removes the block from the layout otherwise.
        fromLabel.setText(rangeMode ? R.string.sun_elevation_criterion_value_from : R.string.sun_elevation_criterion_value);
        toBlock.setVisibility(rangeMode ? View.VISIBLE : View.GONE);
    }

    /**
     * Shared by both elevation fields; each completed edit is reported through onSelectionChanged.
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
