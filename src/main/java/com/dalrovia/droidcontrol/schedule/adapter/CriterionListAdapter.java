/*
 * Shows a list of Action criteria, each row with a description from a DescriptionFormatter and a
 * delete icon. Every edit copies the current items, changes the copy, sets it back and then
 * notifies the RecipientsChangeListener. Rows get text and a working delete icon only after
 * updateCriteria has supplied a non-null profile. Deletion asks for confirmation in a dialog whose
 * context is taken from the listener, so that listener must be an Activity or a support Fragment
 * for deletes to work.
 */
package com.dalrovia.droidcontrol.schedule.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrovia.aycontrol.R;
import com.dalrovia.droidcontrol.ProfileManager;
import com.dalrovia.droidcontrol.config.Profile;
import com.dalrovia.droidcontrol.model.action.Action;
import com.dalrovia.droidcontrol.description.BracketResolver;
import com.dalrovia.droidcontrol.description.DescriptionFormatter;
import com.dalrovia.droidcontrol.description.ValueMapResolver;
import com.dalrovia.droidcontrol.profile.ProfileVariable;
import com.dalrovia.droidcontrol.proto.Realm;
import com.dalrovia.droidcontrol.schedule.RecipientsChangeListener;
import com.dalrovia.util.UiUtils;
import com.dalrovia.widget.ItemAdapter;

import java.util.ArrayList;
import java.util.List;

public class CriterionListAdapter extends ItemAdapter<Action> {

    /**
     * Null until updateCriteria receives a profile, and reset to null when it receives none;
     * bindView skips the text and the delete handler while it is null.
     */
    private DescriptionFormatter descriptionFormatter;
    private final RecipientsChangeListener listener;

    public CriterionListAdapter(RecipientsChangeListener listener, Context context, List<Action> actionList) {
        // A null list becomes an empty array, so the adapter always starts with an item array.
        super(context, R.layout.action_criterion_list_item, actionList == null ? new Action[0] : actionList.toArray(new Action[actionList.size()]));
        this.listener = listener;
    }

    public void updateCriteria(Profile profile, List<ProfileVariable> variablesOfCriteria, List<Action> criteria) {
        // The realm is looked up from the active profile's URI, not from the profile argument.
        Realm realm = ProfileManager.getRealm(ProfileManager.getActiveProfileUri());
        ValueMapResolver variableResolver = new ValueMapResolver(variablesOfCriteria);
        descriptionFormatter = (profile == null) ? null : new DescriptionFormatter(context, profile, variableResolver, BracketResolver.DEFAULT, realm);
        if (criteria != null) {
            setItems(criteria.toArray(new Action[criteria.size()]));
        }
    }

    @Override
    protected void bindView(int position, View convertView, final Action action) {
        ItemViewHolder holder = ItemViewHolder.from(convertView);
        if (descriptionFormatter != null) {
            holder.descriptionView.setText(descriptionFormatter.describeAction(action));
            // The handler is set again on each bind because a recycled row view may now show a
            // different action.
            holder.deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    confirmDelete(action);
                }
            });
        }
    }

    protected void confirmDelete(final Action action) {
        Context context;
        // Any other kind of listener offers no context for the dialog, so the delete then silently
        // does nothing.
        if (listener instanceof Activity) {
            context = (Context) listener;

        } else if (listener instanceof Fragment) {
            context = ((Fragment) listener).getActivity();

        } else {
            return;
        }

        UiUtils.showConfirmDialog(context, R.string.confirm_delete_action_title, R.string.confirm_delete_action_message, R.string.delete, R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Removal runs only from the confirming button of the dialog.
                removeItem(action);
            }
        });
    }

    /**
     * Returns null rather than an empty list when the adapter is empty, so callers must check for
     * null; a non-null result is a new list that can be edited without touching the adapter.
     */
    public List<Action> copyItemsOrNull() {
        List<Action> items = null;
        int count = getCount();
        if (count != 0) {
            items = new ArrayList<>();
            for( int i = 0; i < count; i += 1 ) {
                items.add( getItem(i) );
            }
        }
        return items;
    }

    public void addItem(Action action) {
        List<Action> list = copyItemsOrNull();
        if (list == null) {
            list = new ArrayList<>();
        }
        list.add(action);
        setItems(list.toArray(new Action[list.size()]));
        listener.onRecipientsChanged();
    }

    protected void removeItem(Action action) {
        List<Action> list = copyItemsOrNull();
        if (list == null || list.isEmpty()) {
            return;
        }
        // remove drops only the first element equal to action; when nothing matches, the items are
        // still re-set and the listener is still notified.
        list.remove(action);
        setItems(list.toArray(new Action[list.size()]));
        listener.onRecipientsChanged();
    }

    public void replaceItem(Action oldAction, Action newAction) {
        List<Action> list = copyItemsOrNull();
        if (list == null) {
            list = new ArrayList<>();
        }
        // indexOf gives -1 when oldAction is absent, and set(-1, …) throws
        // IndexOutOfBoundsException, so oldAction must already be in the adapter; on an empty
        // adapter this always throws.
        list.set(list.indexOf(oldAction), newAction);
        setItems(list.toArray(new Action[list.size()]));
        listener.onRecipientsChanged();
    }

    private static final class ItemViewHolder {

        private final TextView descriptionView;
        private final ImageView deleteView;

        public static ItemViewHolder from(View convertView) {
            // The holder is cached in the view tag so the findViewById lookups run once per
            // inflated row.
            ItemViewHolder holder = (ItemViewHolder) convertView.getTag();
            if (holder == null) {
                holder = new ItemViewHolder(convertView);
                convertView.setTag(holder);
            }
            return holder;
        }

        private ItemViewHolder(View convertView) {
            descriptionView = (TextView) convertView.findViewById(R.id.description_text_view);
            deleteView = (ImageView) convertView.findViewById(R.id.delete_image_view);
        }
    }
}
