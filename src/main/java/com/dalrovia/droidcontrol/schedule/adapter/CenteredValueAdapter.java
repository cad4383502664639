/*
 * Feeds a Spinner with DisplayText entries, showing each entry's localized description instead of
 * the text ArrayAdapter would take from toString. The closed view and the drop-down row both let
 * ArrayAdapter inflate or recycle the centered layouts, then overwrite the TextView with id
 * text_view.
 */
package com.dalrovia.droidcontrol.schedule.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dalrovia.aycontrol.R;
import com.dalrovia.droidcontrol.config.control.ValueDisplayConfig;

import java.util.List;

public class CenteredValueAdapter extends ArrayAdapter<ValueDisplayConfig.DisplayText> {

    /**
     * The same list is passed to ArrayAdapter, so positions used here match the adapter's
     * positions.
     */
    private final List<ValueDisplayConfig.DisplayText> items;

    public CenteredValueAdapter(final Context context, final List<ValueDisplayConfig.DisplayText> items) {
        super(context, R.layout.spinner_item_centered, R.id.text_view, items);
        setDropDownViewResource(R.layout.spinner_dropdown_item_centered);
        this.items = items;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        return bindView(position, convertView, parent);
    }

    @Override
    public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
        // The superclass inflates or recycles the drop-down layout set in the constructor; the
        // text it wrote there is then replaced by the localized description.
        final View view = super.getDropDownView(position, convertView, parent);
        final TextView textView = (TextView) view.findViewById(R.id.text_view);
        textView.setText(items.get(position).getDescription().getLocalized());

        return view;
    }

    private View bindView(final int position, final View convertView, final ViewGroup parent) {
        // This uses the closed-view layout given to the superclass constructor, and the default
        // text it sets is overwritten below.
        final View view = super.getView(position, convertView, parent);
        final TextView textView = (TextView) view.findViewById(R.id.text_view);
        textView.setText(items.get(position).getDescription().getLocalized());

        return view;
    }
}
