/*
 * Spinner adapter for ActionType values that takes each row's title and icon straight from the
 * enum constant.
 */
package com.dalrovia.droidcontrol.schedule.adapter;

import android.content.Context;

import com.dalrovia.droidcontrol.model.action.ActionType;

public class ActionTypeAdapter extends EnumSpinnerAdapter<ActionType> {

    public ActionTypeAdapter(Context context, ActionType... actionTypes) {
        super(context, actionTypes);
    }

    @Override
    protected int getTextResource(ActionType actionType) {
        int textRes = actionType.getTitleRes();
        // Zero is not a valid Android resource ID, so it marks a type that has no title; throwing
        // here makes the gap fail when the row binds instead of showing a blank row.
        if (textRes == 0) {
            throw new IllegalStateException("Unhandled action type: " + actionType);
        }
        return textRes;
    }

    @Override
    protected int getIconResource(ActionType actionType) {
        int iconRes = actionType.getIconRes();
        if (iconRes == 0) {
            throw new IllegalStateException("Unhandled action type: " + actionType);
        }
        return iconRes;
    }
}
