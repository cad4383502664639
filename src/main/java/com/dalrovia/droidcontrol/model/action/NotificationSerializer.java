/*
 * Converts NotificationAction using the keys "message", "room", "sound" and "recipients", with
 * each room and recipient converted through its own toJson or fromJson. Absent values fall back to
 * safe defaults: a missing room stays null and a missing or empty sound becomes NONE.
 */
package com.dalrovia.droidcontrol.model.action;

import com.dalrovia.droidcontrol.model.action.NotificationAction.NotificationSound;
import com.dalrovia.droidcontrol.schedule.NotificationRecipient;
import com.dalrovia.droidcontrol.schedule.ProfilePageKey;

import org.b.b;
import org.b.d;

import java.util.ArrayList;

public class NotificationSerializer extends ActionSerializer<NotificationAction> {
	public static final NotificationSerializer INSTANCE = new NotificationSerializer();

	@Override
	protected void writeFields(NotificationAction action, d o) {
		writeNotification(action, o);
	}

	@Override
	protected NotificationAction readFields(d o) {
		return readNotification(o);
	}

	public NotificationSerializer() {
		super(ActionType.NOTIFICATION);
	}

	protected void writeNotification(NotificationAction action, d o) {
		o.a("message", (Object) action.getMessage());
		// The room is written only when present, which readNotification treats as null when the
		// key is absent.
		if(action.getRoom() != null){ o.a("room", action.getRoom().toJson()); }

		final NotificationSound sound = action.getSound();
		// A null sound is stored as NONE, so it reads back as NONE rather than null.
		o.a("sound", (Object) (sound == null ? NotificationSound.NONE.name() : sound.name()));

		final b a = new b();
		for (NotificationRecipient r : action.getRecipients()) {
			a.a(r.toJson());
		}
		// Recipients are stored as an array in list order; an empty list still writes the key.
		o.a("recipients", a);
	}

	protected NotificationAction readNotification(d o) {
		String message = o.k("message");
		d jsonRoom = o.p("room");
		ProfilePageKey room = jsonRoom == null ? null : new ProfilePageKey(jsonRoom);

		final String soundStr = o.l("sound");
		// A missing or empty sound means NONE; an unknown name throws IllegalArgumentException
		// from valueOf, not RuleException.
		final NotificationSound sound = (soundStr == null || soundStr.isEmpty()) ?
			NotificationSound.NONE : NotificationSound.valueOf(soundStr);

		ArrayList<NotificationRecipient> rec = new ArrayList<>();
		b a = o.m("recipients");
		// Every element is handed to NotificationRecipient.fromJson in array order.
		for (int i = 0; i < a.a(); i++) {
			rec.add(NotificationRecipient.fromJson(a.e(i)));
		}

		return new NotificationAction(message, sound, room, rec);
	}
}
