/*
 * Shows a spinner whose closed face is a single summary line and which, when tapped, opens a
 * dialog with one checkbox per item. The selection is a boolean array parallel to the item array.
 * Dialog edits go to a copy and replace the selection only when OK is pressed. Each accepted
 * change recomputes the summary, installs a one-entry adapter to show it, and passes the array to
 * the SelectionListener. setTextResources must run before setItems, because setItems resolves the
 * default text resource at once.
 */
package com.dalrovia.droidcontrol.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;

import com.dalrovia.aycontrol.R;

import java.util.Arrays;
import java.util.List;

public class MultiSpinner extends AppCompatSpinner {

    /**
     * The default string is shown when nothing is checked, the all-selected string when every item
     * is, and the quantity string when more than three are.
     */
    private int defaultTextRes;
    private int allSelectedTextRes;
    private int pluralTextRes;

    /**
     * Parallel arrays: selected[i] tells whether items[i] is checked, and setItems resets both
     * with every check cleared.
     */
    private String[] items;
    private boolean[] selected;

    private SelectionListener listener;

    public MultiSpinner(Context context) {
        super(context);
    }

    public MultiSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTextResources(int defaultTextRes, int allSelectedTextRes, int pluralTextRes) {
        this.defaultTextRes = defaultTextRes;
        this.allSelectedTextRes = allSelectedTextRes;
        this.pluralTextRes = pluralTextRes;
    }

    public void setItems(List<String> items){
        this.items = items.toArray(new String[items.size()]);
        this.selected = new boolean[items.size()];
        setSpinnerText(defaultTextRes);
    }

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    private void setSelection(boolean allSelected) {
        for (int i = 0; i < selected.length; i++) {
            selected[i] = allSelected;
        }
        setSpinnerText(allSelected ? allSelectedTextRes : defaultTextRes);
        notifyListener();
    }

    /**
     * Stores a copy, so later writes to the caller's array do not leak in. An equal array changes
     * nothing and fires no callback, and a length that differs from the item count throws.
     */
    public void setSelection(boolean[] newSelection) {
        if (newSelection.length != items.length) {
            throw new IllegalArgumentException();
        }
        if (!Arrays.equals(selected, newSelection)) {
            selected = Arrays.copyOf(newSelection, newSelection.length);
            updateText();
            notifyListener();
        }
    }

    private void updateText() {
        setSpinnerText(getSummaryText(items, selected, countChecked(selected)));
    }

    private int countChecked(boolean[] checks) {
        int selectedCount = 0;
        for (boolean check : checks) {
            if (check) {
                selectedCount++;
            }
        }
        return selectedCount;
    }

    /**
     * With items A to E, checking A and C gives "A, C", and checking four gives the quantity
     * string for 4. With no items, the count 0 equals the length, so the all-selected text wins
     * over the default.
     */
    protected String getSummaryText(String[] items, boolean[] selected, int selectedCount) {
        Resources res = getContext().getResources();
        String text;
        if (selectedCount == selected.length) {
            text = res.getString(allSelectedTextRes);
        } else if (selectedCount == 0) {
            text = res.getString(defaultTextRes);
        } else if (selectedCount > 3) {
            text = res.getQuantityString(pluralTextRes, selectedCount);
        } else {
            text = joinChecked(items, selected);
        }
        return text;
    }

    private String joinChecked(String[] items, boolean[] selected) {
        boolean first = true;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < selected.length; i++) {
            if (selected[i]) {
                if (!first) {
                    sb.append(", ");
                }
                sb.append(items[i]);
                first = false;
            }
        }
        return sb.toString();
    }

    private void setSpinnerText(int textRes) {
        setSpinnerText(getContext().getString(textRes));
    }

    /**
     * A spinner displays its adapter's entries, so the summary is shown by installing a fresh
     * one-entry adapter each time.
     */
    private void setSpinnerText(String text) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(),
                R.layout.spinner_item, new String[]{text});
        setAdapter(adapter);
    }

    private void notifyListener() {
        if (listener != null) {
            listener.onSelectionChanged(selected);
        }
    }

    @Override
    public boolean performClick() {
        // With no items no dialog opens, but the click is still reported as handled.
        if (items.length != 0){
            // The dialog edits this copy, so dismissing it without OK leaves the selection
            // untouched.
            final boolean[] checked = Arrays.copyOf(selected, selected.length);
            DialogInterface.OnMultiChoiceClickListener choiceListener = new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    checked[which] = isChecked;
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMultiChoiceItems(items, checked, choiceListener);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Goes through setSelection, which skips the text update and the listener when
                    // nothing changed.
                    setSelection(checked);
                }
            });
            builder.show();
        }
        return true;
    }
}
