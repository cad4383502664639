package com.dalrovia.droidcontrol.schedule.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.dalrovia.aycontrol.R;
import com.dalrovia.widget.ItemAdapter;

/**
 * Simple widget adapter for schedule evaluation options.
 * <p/>
 * The adapter binds the options to a two-line list element.
 */
public class EvaluateOptionAdapter extends ItemAdapter<String> {

    public EvaluateOptionAdapter(Context context) {
        super(context, R.layout.spinner_item_two_lines, getOptions(context));
    }

    /**
     * Option order defines positions: 0 is standard and 1 is retriggerable.
     */
    private static String[] getOptions(Context context) {
        return new String[]{
                context.getString(R.string.evaluate_option_standard),
                context.getString(R.string.evaluate_option_retriggerable)
        };
    }

    @Override
    protected void bindView(int position, View convertView, String item) {
        // The cast requires the root of the two-line layout to be a TextView.
        TextView textView = (TextView) convertView;
        textView.setText(item);
    }
}
