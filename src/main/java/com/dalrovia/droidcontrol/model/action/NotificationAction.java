/*
 * Action that sends a message to a list of recipients, with an optional room and a sound setting.
 * The constructors copy the recipient list so that each action owns its own list.
 */
package com.dalrovia.droidcontrol.model.action;

import com.dalrovia.droidcontrol.schedule.NotificationRecipient;
import com.dalrovia.droidcontrol.schedule.ProfilePageKey;

import java.util.ArrayList;
import java.util.List;

public class NotificationAction extends Action {

	private final String message;
	private final ProfilePageKey room;
	private final ArrayList<NotificationRecipient> recipients;
	/**
	 * May be null; NotificationSerializer then writes NONE in its place.
	 */
	private final NotificationSound sound;

	public NotificationAction(String message, NotificationSound sound, ProfilePageKey room,
	                          List<NotificationRecipient> nRecipients)
	{
		super(ActionType.NOTIFICATION);
		this.message = message;
		this.sound = sound;
		this.room = room;
		// Later changes to the caller's list do not reach this action, and a null list throws
		// NullPointerException.
		this.recipients = new ArrayList<>(nRecipients);
	}

	public NotificationAction(NotificationAction original) {
		super(original);
		this.message = original.message;
		this.sound = original.sound;
		this.room = original.room;
		// The list is new, but the recipient objects inside it are shared with the original.
		this.recipients = new ArrayList<>(original.recipients);
	}

	@Override
	public Action copy() {
		return new NotificationAction(this);
	}

	@Override
	public String toString() {
		StringBuilder occ = new StringBuilder();

		// Joins recipients with commas and no trailing comma; two recipients a and b give "a,b".
		for (int i = 0; i < recipients.size(); i++) {
			occ.append(recipients.get(i).toString());
			if (i < recipients.size() - 1) {
				occ.append(",");
			}
		}

		// A missing room prints as the text "null" instead of failing.
		String room = this.room != null ? this.room.toString() : "null";
		return "Notify{" + message + ", sound: " + sound + ", recipients:[" + occ.toString()
		       + "], showRoom:" + room + "}";
	}

	public String getMessage() {
		return message;
	}

	public ProfilePageKey getRoom() {
		return room;
	}

	/**
	 * Returns the action's own list, so changes made by callers alter this action.
	 */
	public ArrayList<NotificationRecipient> getRecipients() {
		return recipients;
	}

	public NotificationSound getSound() {
		return sound;
	}

	public enum NotificationSound {
		DEFAULT, NONE
	}
}
