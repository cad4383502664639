/*
 * Spinner adapter holding every constant of an enum, showing getLabel's text in both the closed
 * view and the drop-down instead of toString.
 */
package com.dalrovia.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dalrovia.aycontrol.R;

public abstract class EnumAdapter<E extends Enum<E>> extends ArrayAdapter<E> {

    private int textViewId;

    public EnumAdapter(Class<E> clazz, int spinnerViewId, int textViewId, Context context) {
        super(context, spinnerViewId, textViewId);
        this.textViewId = textViewId;

        // Constants are added in declaration order, so after construction position i holds the
        // constant with ordinal i.
        for (E v : clazz.getEnumConstants()) {
            add(v);
        }
        setDropDownViewResource(R.layout.spinner_dropdown_item);
    }

    public abstract String getLabel(E v);

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        return bindView(position, super.getView(position, convertView, parent));
    }

    @Override public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bindView(position, super.getDropDownView(position, convertView, parent));
    }

    private View bindView(int position, View v) {
        // ArrayAdapter finds the TextView by textViewId in the inflated layout and writes toString
        // into it; the label then replaces that text.
        E item = getItem(position);
        // Both spinner_dropdown_item and the spinner layout must contain a TextView with
        // textViewId; otherwise label is null and setText throws.
        TextView label = (TextView)v.findViewById(textViewId);
        label.setText(getLabel(item));
        return v;
    }
}
