/*
 * Action that sends a press or release event to a button control. Copies keep the same id, context
 * and event.
 */
package com.dalrovia.droidcontrol.model.action;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PushButtonAction extends ControlAction {
	private static final Logger LOGGER = LoggerFactory.getLogger("PushButtonAction");

	@Override
	public Action copy() {
		return duplicate();
	}

	public enum ButtonEvent {
		/**
		 * Stored by name under the "actionType" key by PushButtonSerializer.
		 */
		BUTTON_PRESSED, BUTTON_RELEASED
	}

	private final ButtonEvent event;

	public PushButtonAction(String controlId, String context, ButtonEvent event) {
		super(ActionType.PUSH_BUTTON, controlId, context);
		this.event = event;
	}

	private PushButtonAction(PushButtonAction original) {
		super(original);
		this.event = original.event;
    }

	public PushButtonAction duplicate() {
        return new PushButtonAction(this);
    }

	@Override
	public String toString() {
		// Only BUTTON_PRESSED gives "Push"; any other value, null included, gives "Release", so id
		// x pressed prints "PushButton{x}".
		return (event == ButtonEvent.BUTTON_PRESSED ? "Push" : "Release") + "Button{" + control + "}";
	}

	/**
	 * The return type is Enum<ButtonEvent>, so callers get name() but need a cast to use
	 * ButtonEvent constants.
	 */
	public Enum<ButtonEvent> getEvent() {
		return event;
	}
}
