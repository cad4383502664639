/*
 * Spinner adapter for ComparisonOperator values that labels each operator with one mathematical
 * symbol, using centered layouts for both the closed spinner and its drop-down list.
 */
package com.dalrovia.droidcontrol.schedule.adapter;

import android.content.Context;

import com.dalrovia.aycontrol.R;
import com.dalrovia.droidcontrol.criteria.ComparisonOperator;
import com.dalrovia.widget.EnumAdapter;

public class ComparisonOperatorAdapter extends EnumAdapter<ComparisonOperator> {

    public ComparisonOperatorAdapter(Context context) {
        super(ComparisonOperator.class, R.layout.spinner_item_centered, R.id.text_view, context);
        setDropDownViewResource(R.layout.spinner_dropdown_item_centered);
    }

    @Override
    public String getLabel(ComparisonOperator operator) {
        String symbol;
        switch (operator) {
            case GREATER_THAN:
                symbol = ">";
                break;
            case LESS_THAN:
                symbol = "<";
                break;
            case LESS_OR_EQUAL:
                // The Unicode escapes give the single-character signs ≤ here, ≥ below and ≠ for
                // not-equal, none of which exists in ASCII.
                symbol = "\u2264";
                break;
            case GREATER_OR_EQUAL:
                symbol = "\u2265";
                break;
            case EQUAL_TO:
                symbol = "=";
                break;
            case NOT_EQUAL_TO:
                symbol = "\u2260";
                break;
            default:
                // A constant added to the enum without a case here fails when its label is
                // requested.
                throw new IllegalStateException("Unhandled ComparisonOperator: " + operator);
        }
        return symbol;
    }
}
