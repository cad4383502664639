/*
 * Lists every kind of action and ties each constant to a title string resource, an icon drawable
 * resource and the singleton serializer that converts it. Each constant overrides getSerializer
 * separately, so adding a kind needs a new constant together with a serializer whose constructor
 * passes that same constant; otherwise the type check in fromJson rejects the data. The constant's
 * name is what gets stored under "type", so renaming a constant makes previously stored actions
 * fail to load.
 */
package com.dalrovia.droidcontrol.model.action;

import com.dalrovia.aycontrol.R;

public enum ActionType {
	SET_SWITCH(R.string.action_set_switch, R.drawable.icon_switch) {
		@Override
		public ActionSerializer<?> getSerializer() {
			return SetSwitchSerializer.INSTANCE;
		}
	},
	SET_SLIDER(R.string.action_set_slider, R.drawable.icon_slider) {
		@Override
		public ActionSerializer<?> getSerializer() {
			return SetSliderSerializer.INSTANCE;
		}
	},
	PUSH_BUTTON(R.string.action_push_button, R.drawable.icon_button) {
		@Override
		public ActionSerializer<?> getSerializer() {
			return PushButtonSerializer.INSTANCE;
		}
	},
	PUSH_BLINDS(R.string.action_push_blinds, R.drawable.icon_blinds) {
		@Override
		public ActionSerializer<?> getSerializer() {
			return PushBlindsSerializer.INSTANCE;
		}
	},
	WAIT(R.string.action_wait, R.drawable.icon_wait) {
		@Override
		public ActionSerializer<?> getSerializer() {
			return WaitSerializer.INSTANCE;
		}
	},
	NOTIFICATION(R.string.action_notification, R.drawable.icon_notification) {
		@Override
		public ActionSerializer<?> getSerializer() {
			return NotificationSerializer.INSTANCE;
		}
	},
	SET_PROFILE_VARIABLE(R.string.action_set_profile_variable, R.drawable.icon_profile_variable) {
		@Override
		public ActionSerializer<?> getSerializer() {
			return SetProfileVariableSerializer.INSTANCE;
		}
	},
	SAVE_TIMESTAMP(R.string.action_save_timestamp, R.drawable.icon_timestamp) {
		@Override
		public ActionSerializer<?> getSerializer() {
			return SaveTimestampSerializer.INSTANCE;
		}
	},
	CLEAR_TIMESTAMP(R.string.action_clear_timestamp, R.drawable.icon_clear_timestamp) {
		@Override
		public ActionSerializer<?> getSerializer() {
			return ClearTimestampSerializer.INSTANCE;
		}
	};

	/**
	 * Android string resource id shown as the action's title.
	 */
	private final int titleRes;
	/**
	 * Android drawable resource id shown as the action's icon.
	 */
	private final int iconRes;

    ActionType(int titleRes, int iconRes) {
        this.titleRes = titleRes;
        this.iconRes = iconRes;
    }

	public int getTitleRes() {
		return titleRes;
	}

	public int getIconRes() {
		return iconRes;
	}

	public abstract ActionSerializer<?> getSerializer();
}
