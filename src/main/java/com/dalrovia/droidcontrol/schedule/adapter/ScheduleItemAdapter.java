/*
 * Spinner adapter for ControlEntry items that shows each control's description, then the control's
 * note and then the entry's own description, each in parentheses and drawn at 80% size. Closed and
 * drop-down rows go through the same rendering path. It keeps the list it was given so it can find
 * entries by control ID and rewrite entry descriptions in place.
 */
package com.dalrovia.droidcontrol.schedule.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dalrovia.aycontrol.R;
import com.dalrovia.droidcontrol.config.control.ControlConfig;
import com.dalrovia.droidcontrol.controls.ControlEntry;
import com.dalrovia.util.MediaButtonDescriber;

import java.util.List;

public class ScheduleItemAdapter extends ArrayAdapter<ControlEntry> {

    /**
     * This is the same list object that ArrayAdapter was given, so changes made through it show up
     * once notifyDataSetChanged runs.
     */
    private final List<ControlEntry> items;
    private final Context context;

    public ScheduleItemAdapter(Context context, List<ControlEntry> items) {
        super(context, R.layout.spinner_item, R.id.text_view, items);
        this.context = context;
        this.items = items;
        setDropDownViewResource(R.layout.spinner_dropdown_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createView(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createView(position, convertView, parent);
    }

    private View createView(int position, View convertView, ViewGroup parent) {
        // super.getView inflates or reuses the row and sets default text, which is then
        // overwritten with the formatted text.
        View view = super.getView(position, convertView, parent);
        ControlEntry item = getItem(position);
        TextView textView = (TextView) view.findViewById(R.id.text_view);
        textView.setText(formatItem(item));
        return view;
    }

    private SpannableString formatItem(ControlEntry item) {
        String controlDescription = describe(item.getControl());
        String text = item.getDescription();

        SpannableString itemSpan = new SpannableString(controlDescription);

        // The note must come first: appendNote rebuilds the text from a plain string and would
        // drop earlier spans, whereas appendText uses TextUtils.concat, which keeps them. For
        // example, "Lamp" with note "left" and description "on at 7" becomes "Lamp (left) (on at
        // 7)" with both bracketed parts shrunk.
        if (hasNote(item)) {
            itemSpan = appendNote(itemSpan, item);
        }
        if (hasSecondaryText(item)) {
            itemSpan = appendText(itemSpan, text);
        }

        return itemSpan;
    }

    private boolean hasNote(ControlEntry item) {
        String note = item.getControl().getNote();
        return (note != null && !note.isEmpty());
    }

    private SpannableString appendNote(SpannableString span, ControlEntry item) {
        String note = item.getControl().getNote();

        String spanText = span + " (" + note + ")";
        SpannableString span2 = new SpannableString(spanText);
        // The span starts at the old length, so only the appended " (note)" part is shrunk.
        span2.setSpan(new RelativeSizeSpan(0.8f), span.length(), span2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span2;
    }

    private boolean hasSecondaryText(ControlEntry item) {
        String text = item.getDescription();
        return (text != null && !text.isEmpty());
    }

    private SpannableString appendText(SpannableString span, String text) {
        CharSequence spanText = TextUtils.concat(span, " (" + text + ")");
        SpannableString span2 = new SpannableString(spanText);
        span2.setSpan(new RelativeSizeSpan(0.8f), span.length(), span2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span2;
    }

    protected String describe(ControlConfig control) {
        return new MediaButtonDescriber(context).describe(control);
    }

    /**
     * Returns the index of the first entry whose control ID equals controlId, or -1 if none does.
     */
    public int indexOfId(String controlId) {
        for(int i = 0; i < items.size(); i+=1 ) {
            if (items.get(i).getControl().getId().equals(controlId)) {
                return i;
            }
        }
        return -1;
    }

    public void updateNote(String controlId, String note) {
        if (controlId == null) return;

        for (ControlEntry item : items) {
            if (item.getControl().getId().equals(controlId)) {
                // Every entry with that control ID is updated, and the value becomes the secondary
                // text shown in parentheses.
                item.setDescription(note);
            }
        }
        // Called even when nothing matched, so the views redraw for every non-null ID.
        notifyDataSetChanged();
    }
}
