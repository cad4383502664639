package com.dalrovia.droidcontrol.schedule;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.dalrovia.aycontrol.R;
import com.dalrovia.droidcontrol.config.Profile;
import com.dalrovia.droidcontrol.config.Room;
import com.dalrovia.droidcontrol.config.Section;
import com.dalrovia.droidcontrol.model.action.Action;
import com.dalrovia.droidcontrol.model.action.NotificationAction;
import com.dalrovia.droidcontrol.schedule.adapter.RoomSpinnerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * setup must run before initViews, because it creates the adapters. onCreateView must also run
 * before initViews and buildAction, because they use its widgets.
 */
public class NotificationActionFragment extends ActionCriterionFragment implements RecipientsChangeListener {
    private Context context;

    /**
     * Widgets.
     */
    private EditText messageEditText;
    private CheckBox playSoundCheckBox;
    private LinearLayout recipientsLayout;
    private Spinner roomSpinner;
    private CheckBox showRoomCheckBox;

    private ArrayList<NotificationRecipient> availableRecipients;
    private final List<NotificationRecipient> selectedRecipients = new ArrayList<>();

    /**
     * These fields are set up in {@link #setup} and used as the models by the widgets being managed by
     * this class.
     */
    private Profile profile;
    private RecipientListAdapter recipientAdapter;
    private RoomSpinnerAdapter roomAdapter;

    /**
     * The room comes from the spinner only while the show-room box is checked, and its page index
     * is always 0. The selected list itself is passed, not a copy.
     */
    public NotificationAction buildNotificationAction() {
        final String message = messageEditText.getText().toString();
        final NotificationAction.NotificationSound s = playSoundCheckBox.isChecked()
                ? NotificationAction.NotificationSound.DEFAULT
                : NotificationAction.NotificationSound.NONE;

        // if the room to be displayed is being included, create a ProfilePageKey for that room
        ProfilePageKey room = null;
        if ( showRoomCheckBox.isChecked() ) {
            room = new ProfilePageKey(
                    profile.getName(),
                    ((Room) roomSpinner.getSelectedItem()).getName(),
                    0
            );
        }

        return new NotificationAction(message, s, room, selectedRecipients);
    }

    @Override
    public Action buildAction() {
        return buildNotificationAction();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedState) {
        // attachToRoot is false because the fragment manager adds the returned view itself.
        final View result = inflater.inflate(R.layout.action_notification, container, false);
        if (result != null) {
            messageEditText = (EditText) result.findViewById(R.id.message_edit_text);
            messageEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
                }

                @Override
                public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                }

                @Override
                public void afterTextChanged(final Editable s) {
                    // Reports every edit to the activity, since isValid depends on the message
                    // text.
                    notifyActivity();
                }
            });
            recipientsLayout = (LinearLayout) result.findViewById(R.id.notification_recipients_layout);

            // connect the Add button to a dialog that will allow the user to choose a new recipient
            ((Button) result.findViewById(R.id.add_notification_recipients_button)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showRecipientPicker();
                }
            });

            playSoundCheckBox = (CheckBox) result.findViewById(R.id.play_sound_checkbox);

            roomSpinner = (Spinner) result.findViewById(R.id.show_room_spinner);
            showRoomCheckBox = (CheckBox) result.findViewById(R.id.show_room_checkbox);
            // The spinner is enabled only while the box is checked; initViews sets both to the
            // same state.
            showRoomCheckBox.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
                    roomSpinner.setEnabled(isChecked);
                }
            });
        }
        return result;
    }

    /**
     * Only recipients not already in the adapter are offered. Picks are applied only on OK; Cancel
     * discards them.
     */
    protected void showRecipientPicker() {
        // if the context is null, bail-out
        if (context == null) {
            return;
        }

        // The indices from the multi-choice callback refer to remaining, so remaining must not
        // change while the dialog is open.
        final ArrayList<NotificationRecipient> pickedRecipients = new ArrayList<>();
        AlertDialog.Builder pickerBuilder = new AlertDialog.Builder(context);
        pickerBuilder.setTitle(R.string.action_notification_choose_recipients);
        pickerBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // add each recipient that's not already included in the selected list
                for (NotificationRecipient recipient : pickedRecipients) {
                    // contains uses equals, so a recipient equal to one already selected is
                    // skipped.
                    if (!selectedRecipients.contains(recipient))
                        selectedRecipients.add(recipient);
                }
                // update the list adapter
                recipientAdapter.setRecipients(selectedRecipients);
                refreshRecipientViews();
                recipientsLayout.invalidate();
                notifyActivity();
            }
        });
        pickerBuilder.setNegativeButton(R.string.cancel, null);

        // make a copy of available recipients that aren't already selected
        final ArrayList<NotificationRecipient> remaining = new ArrayList<>(availableRecipients);
        List<NotificationRecipient> recipients = recipientAdapter.getRecipients();
        // removeAll also matches by equals.
        if (recipients != null) remaining.removeAll(recipients);

        pickerBuilder.setMultiChoiceItems(
                getRecipientNames(remaining),
                null,
                new DialogInterface.OnMultiChoiceClickListener() {
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // if the recipient was just checked, add them to the list of picked recipients
                        // (if just unchecked, remove them).
                        if (isChecked) {
                            pickedRecipients.add(remaining.get(which));
                        }
                        else {
                            pickedRecipients.remove(remaining.get(which));
                        }
                    }
                }
        );

        AlertDialog picker = pickerBuilder.create();
        picker.show();
    }

    // Convenience method to convert an ArrayList of recipients to a String array of display names
    private String[] getRecipientNames(ArrayList<NotificationRecipient> recipients) {
        ArrayList<String> recipientNames = new ArrayList<>();
        for (NotificationRecipient recipient : recipients) {
            recipientNames.add(recipient.getDisplayName());
        }
        return recipientNames.toArray(new String[recipientNames.size()]);
    }

    @Override
    public void initViews() {
        // Clearing first keeps recipients of an earlier action from carrying over. With a null
        // action, only this list is cleared; the widgets and adapter keep their current contents.
        selectedRecipients.clear();

        roomSpinner.setAdapter(roomAdapter);
        if ( action != null ) {
            // if a room is included in this notification, update the UI Room selection accordingly
            boolean displayRoom = ((NotificationAction) action).getRoom() != null;
            if ( displayRoom ) {
                String roomId = ((NotificationAction) action).getRoom().getRoomId();
                // The result of indexOfId is used directly as the spinner position.
                roomSpinner.setSelection(roomAdapter.indexOfId(roomId));
            }
            showRoomCheckBox.setChecked(displayRoom);
            roomSpinner.setEnabled(displayRoom);

            messageEditText.setText(((NotificationAction) action).getMessage());
            playSoundCheckBox.setChecked(((NotificationAction) action).getSound() == NotificationAction.NotificationSound.DEFAULT);
            for (NotificationRecipient recipient : ((NotificationAction) action).getRecipients()) {
                selectedRecipients.add(recipient);
            }
            recipientAdapter.setRecipients(selectedRecipients);
            refreshRecipientViews();
        }
    }

    /**
     * Rebuilds every row from the adapter in adapter order; no row view is reused.
     */
    private void refreshRecipientViews() {
        recipientsLayout.removeAllViews();
        for (int i=0; i<recipientAdapter.getCount(); i++) {
            addRecipientView(recipientAdapter.getItem(i));
        }
    }

    /**
     * Matches by identity and keeps the last match, so the item must be the very object the
     * adapter holds, as refreshRecipientViews passes it. Rows are created with no convertView and
     * no parent.
     */
    private void addRecipientView(NotificationRecipient recipient) {
        // find the index of the recipient in the recipient adapter, if it's there
        int recipientIndex = -1;
        for (int i = 0; i < recipientAdapter.getCount(); i++) {
            if (recipientAdapter.getItem(i) == recipient)  recipientIndex = i;
        }

        View view = recipientAdapter.getView( recipientIndex, null, null );
        recipientsLayout.addView(view);
    }

    @Override
    public boolean isValid() {
        // Recipients are counted as rows in the layout, so the result is right only after
        // refreshRecipientViews has run. A message of only spaces counts as non-empty.
        boolean result = messageEditText != null
                && !messageEditText.getText().toString().isEmpty()
                && recipientsLayout != null
                && recipientsLayout.getChildCount() > 0;

        return result;
    }

    // Gets a couple of model values up front
    public void setup(final Context context, final Profile profile, final List<NotificationRecipient> recipients) {
        // recipients is copied, and null means none are available. The recipient adapter snapshots
        // selectedRecipients as it is at this moment. profile must not be null, since
        // getRoomOptions reads its sections.
        this.context = context;
        this.profile = profile;

        availableRecipients = new ArrayList<>();
        if (recipients != null) {
            availableRecipients.addAll(recipients);
        }

        recipientAdapter = new RecipientListAdapter(this, context, selectedRecipients);
        roomAdapter = new RoomSpinnerAdapter(context, getRoomOptions(profile));
    }

    /**
     * Rooms are flattened section by section in profile order, which becomes the spinner order.
     */
    private List<Room> getRoomOptions( Profile profile ) {
        ArrayList<Room> rooms = new ArrayList<Room>();

        for ( Section section : profile.getSections() ) {
            rooms.addAll(section.getRoomList());
        }

        return rooms;
    }

    @Override
    public void onRecipientsChanged() {
        // recipientAdapter has been notified that the in-memory list of selected recipients has changed
        // because one of them has been removed.  This method removes UI elements (each representing a
        // recipient) to match.
        selectedRecipients.clear();
        List<NotificationRecipient> recipients = recipientAdapter.getRecipients();
        if ( recipients != null ) selectedRecipients.addAll(recipients);

        refreshRecipientViews();

        // make sure the enabling of the Save button is consistent with this change in recipients
        notifyActivity();
    }
}
