/*
 * Feeds a Spinner with Room entries and lets callers find a room's position by its name. The
 * closed view and the drop-down rows share one binding that shows each room's localized label.
 */
package com.dalrovia.droidcontrol.schedule.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dalrovia.aycontrol.R;
import com.dalrovia.droidcontrol.config.Room;

import java.util.List;

/**
 * {@link ArrayAdapter}, der Räume in einem Spinner mit dem Text ihrer Profile anzeigt.
 */
public class RoomSpinnerAdapter extends ArrayAdapter<Room> {

    private final List<Room> items;

    public RoomSpinnerAdapter(final Context context, final List<Room> items) {
        super(context, R.layout.spinner_item, R.id.text_view, items);
        this.items = items;
        setDropDownViewResource(R.layout.spinner_dropdown_item);
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        return bindView(position, convertView, parent);
    }

    @Override
    public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
        // bindView calls super.getView, so drop-down rows are also inflated from spinner_item, not
        // from the layout set with setDropDownViewResource.
        return bindView(position, convertView, parent);
    }

    private View bindView(final int position, final View convertView, final ViewGroup parent) {
        final View view = super.getView(position, convertView, parent);
        final TextView textView = (TextView) view.findViewById(R.id.text_view);
        final Room item = getItem(position);
        // A null item or a null label leaves the toString text written by super.getView in place.
        if(item != null && item.getLabel() != null) {
            textView.setText(item.getLabel().getLocalized());
        }
        return view;
    }

    /**
     * Linear search that compares id with each room's name and returns the first matching
     * position. It returns -1 when nothing matches or the list is empty, and each room's name must
     * be non-null because equals is called on it.
     */
    public int indexOfId(final String id) {
        for (int i = 0; i < items.size(); i++) {
            Room item = items.get(i);
            if(item.getName().equals(id)) {
                return i;
            }
        }

        return -1;
    }
}
