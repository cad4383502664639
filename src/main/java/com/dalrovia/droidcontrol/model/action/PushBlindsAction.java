/*
 * Action that sends one of four blinds directions to a blinds control. Copies are made through the
 * private copy constructor.
 */
package com.dalrovia.droidcontrol.model.action;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PushBlindsAction extends ControlAction {
	private static final Logger LOGGER = LoggerFactory.getLogger("PushBlindsAction");

	@Override
	public Action copy() {
		return duplicate();
	}

	public enum BlindsDirection {
		/**
		 * The _LONG variants are separate constants, stored under "event" by their names.
		 */
		UP, UP_LONG, DOWN, DOWN_LONG
	}

	private final BlindsDirection event;

	public PushBlindsAction(String controlId, String context, BlindsDirection event) {
		super(ActionType.PUSH_BLINDS, controlId, context);
		this.event = event;
	}

	private PushBlindsAction(PushBlindsAction original) {
		super(original);
		this.event = original.event;
    }

	/**
	 * Copies keep the same control, context and direction.
	 */
	public PushBlindsAction duplicate() {
        return new PushBlindsAction(this);
    }

	public BlindsDirection getEvent() {
		return event;
	}

	@Override
	public String toString() {
        // For example, id b1 with DOWN prints "PushBlinds{b1, DOWN}".
        return "PushBlinds{" + control + ", " + event + "}";
	}
}
