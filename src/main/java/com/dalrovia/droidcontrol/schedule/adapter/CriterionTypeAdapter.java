/*
 * Spinner adapter for CriterionType values whose row titles and icons come from resource IDs
 * stored on each enum constant.
 */
package com.dalrovia.droidcontrol.schedule.adapter;

import android.content.Context;

import com.dalrovia.droidcontrol.criteria.CriterionType;

public class CriterionTypeAdapter extends EnumSpinnerAdapter<CriterionType> {

    public CriterionTypeAdapter(Context context, CriterionType... criterionTypes) {
        super(context, criterionTypes);
    }

    @Override
    protected int getTextResource(CriterionType criterionType) {
        int textRes = criterionType.getTitleResId();
        // A zero ID means no resource, since Android never assigns zero, so a missing title fails
        // at bind time instead of rendering an empty row.
        if (textRes == 0) {
            throw new IllegalStateException("Unhandled criterion type: " + criterionType);
        }
        return textRes;
    }

    @Override
    protected int getIconResource(CriterionType criterionType) {
        int iconRes = criterionType.getIconResId();
        if (iconRes == 0) {
            throw new IllegalStateException("Unhandled criterion type: " + criterionType);
        }
        return iconRes;
    }
}
