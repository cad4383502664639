/*
 * Base adapter for spinners of enum constants: each row of the list_item_icon layout shows a text
 * and an icon, and subclasses choose the resource IDs for each constant. The views inside a row
 * are found once and cached through EnumViewHolder in the row's tag.
 */
package com.dalrovia.droidcontrol.schedule.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrovia.aycontrol.R;
import com.dalrovia.widget.ItemAdapter;

public abstract class EnumSpinnerAdapter<E extends Enum<?>> extends ItemAdapter<E> {

    public EnumSpinnerAdapter(Context context, E... items) {
        super(context, R.layout.list_item_icon, items);
    }

    @Override
    protected void bindView(int position, View convertView, E item) {
        EnumViewHolder holder = EnumViewHolder.from(convertView);
        // The text ID is resolved with getString, so subclasses must return a string resource here
        // and a drawable resource for the icon.
        holder.description.setText(context.getString(getTextResource(item)));
        holder.icon.setImageResource(getIconResource(item));
    }

    protected abstract int getTextResource(E item);

    protected abstract int getIconResource(E item);

    protected static class EnumViewHolder {

        private final TextView description;
        private final ImageView icon;

        public static EnumViewHolder from(View convertView) {
            EnumViewHolder holder = (EnumViewHolder) convertView.getTag();
            if (holder == null) {
                holder = new EnumViewHolder(convertView);
                convertView.setTag(holder);
            }
            return holder;
        }

        protected EnumViewHolder(View convertView) {
            description = (TextView) convertView.findViewById(R.id.text_view);
            icon = (ImageView) convertView.findViewById(R.id.image_view);
        }
    }
}
