/*
 * Shows notification recipients in rows, each with a delete icon that opens a confirmation dialog.
 * The adapter works from an array built from the list it is given. getRecipients rebuilds a new
 * list from the adapter's items. After confirmation, removeRecipient drops the recipient, replaces
 * the items and calls the RecipientsChangeListener so the owner can resync its own list and views.
 * setRecipients replaces the items and ignores null.
 */
package com.dalrovia.droidcontrol.schedule;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrovia.aycontrol.R;
import com.dalrovia.util.UiUtils;
import com.dalrovia.widget.ItemAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the notification recipient list.
 */
public class RecipientListAdapter extends ItemAdapter<NotificationRecipient> {
    private final RecipientsChangeListener listener;

    public RecipientListAdapter(RecipientsChangeListener listener, Context context, List<NotificationRecipient> recipients) {
        // The list is copied into a new array here, so later changes to the caller's list are not
        // shown until setRecipients is called.
        super(context, R.layout.notification_recipient_list_item, recipients.toArray(new NotificationRecipient[recipients.size()]));
        this.listener = listener;
    }

    public void setRecipients(List<NotificationRecipient> recipients) {
        // A null list leaves the current items in place rather than clearing them.
        if (recipients != null) {
            setItems(recipients.toArray(new NotificationRecipient[recipients.size()]));
        }
    }

    @Override
    public void bindView(int position, View view, final NotificationRecipient recipient) {
        // Reuses the holder cached in the view's tag, so the view lookups run only once per view.
        final RecipientViewHolder holder = RecipientViewHolder.from(view);
        holder.description.setText(recipient.getDisplayName());
        // The click listener is replaced on every bind, so the delete icon always acts on the
        // recipient currently bound to this row.
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDelete(recipient);
            }
        });
    }

    protected void confirmDelete(final NotificationRecipient recipient) {
        UiUtils.showConfirmDialog(context, R.string.confirm_delete_recipient_title,
                R.string.confirm_delete_recipient_message, R.string.delete, R.string.cancel,
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                removeRecipient(recipient);
            }
        });
    }

    public List<NotificationRecipient> getRecipients() {
        // Returns a new list on each call; changing it does not change the adapter's items.
        final int count = getCount();
        final ArrayList<NotificationRecipient> recipients = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            recipients.add(getItem(i));
        }
        return recipients;
    }

    protected void removeRecipient(NotificationRecipient recipient) {
        // remove uses equals, so the first equal recipient is dropped; if none matches, the items
        // are reset unchanged and the listener is still called.
        final List<NotificationRecipient> recipients = getRecipients();
        // if there are recipients
        if (recipients != null && !recipients.isEmpty()) {
            // remove this one from the adapter
            recipients.remove(recipient);

            // refresh the adapter with the remaining recipients
            setItems(recipients.toArray(new NotificationRecipient[recipients.size()]));

            // notify the listener that the recipient list has changed
            listener.onRecipientsChanged();
        }
    }

    private static final class RecipientViewHolder {
        private final TextView description;
        private final ImageView deleteButton;

        public static RecipientViewHolder from(View view) {
            // The holder is created on the first bind and stored in the tag; a view tagged with
            // another kind of object would fail this cast.
            RecipientViewHolder holder = (RecipientViewHolder) view.getTag();
            if (holder == null) {
                holder = new RecipientViewHolder(view);
                view.setTag(holder);
            }
            return holder;
        }

        private RecipientViewHolder(View view) {
            description = (TextView) view.findViewById(R.id.description_text_view);
            deleteButton = (ImageView) view.findViewById(R.id.delete_image_view);
        }
    }
}
