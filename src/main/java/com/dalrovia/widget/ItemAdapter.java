/*
 * List adapter base that keeps its own copy of the items, inflates one layout per row when no
 * recycled view is offered, and hands each row to the subclass's bindView. Replacing items through
 * setItems copies the input and notifies observers so attached lists redraw.
 */
package com.dalrovia.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class ItemAdapter<E> extends BaseAdapter {
    private final LayoutInflater inflater;
    private final int layoutResId;
    protected final Context context;

    private List<E> items;

    public ItemAdapter(Context context, int layoutResId) {
        this(context, layoutResId, Collections.<E>emptyList());
    }

    public ItemAdapter(Context context, int layoutResId, E[] items) {
        this(context, layoutResId, Arrays.asList(items));
    }

    public ItemAdapter(Context context, int layoutResId, List<E> items) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.layoutResId=layoutResId;
        // The list is copied, so later changes to the caller's list or array do not reach the
        // adapter.
        this.items = new ArrayList<E>(items);
    }

    public void setItems(E[] items) {
        this.items = new ArrayList<E>(Arrays.asList(items));
        notifyDataSetChanged();
    }

    public void setItems(List<E> items) {
        this.items = new ArrayList<E>(items);
        notifyDataSetChanged();
    }

    /**
     * Returns the internal list; editing it directly changes rows without notifyDataSetChanged.
     */
    public List<E> getItems() {
        return items;
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final E getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A recycled row keeps its previous contents, so bindView must set every view it uses.
            convertView = inflater.inflate(layoutResId, parent, false);
        }
        bindView(position, convertView, items.get(position));
        return convertView;
    }

    protected abstract void bindView(int position, View convertView, E item);
}
