/*
 * Converts PushButtonAction: control and context through ControlActionSerializer, plus the event
 * name under "actionType", a key separate from the reserved "type". On read, the control id must
 * be accepted by the context as a ButtonConfig.
 */
package com.dalrovia.droidcontrol.model.action;

import com.dalrovia.droidcontrol.config.control.ButtonConfig;
import com.dalrovia.droidcontrol.model.RuleException;

import org.b.d;

public class PushButtonSerializer extends ControlActionSerializer<PushButtonAction> {
	public static final PushButtonSerializer INSTANCE = new PushButtonSerializer();

	@Override
	protected void writeFields(PushButtonAction action, d o) {
		writePushButton(action, o);
	}

	@Override
	protected PushButtonAction readFields(d o) throws RuleException {
		return readPushButton(o);
	}

	private PushButtonSerializer() {
		super(ActionType.PUSH_BUTTON);
	}

	protected void writePushButton(PushButtonAction action, d o) {
		super.writeFields(action, o);
		// The key "actionType" holds the button event and must not be confused with "type", which
		// holds the action kind.
		o.a("actionType", (Object) action.getEvent().name());
	}

	protected PushButtonAction readPushButton(d o) throws RuleException {
		// Fails with RuleException when the context does not accept the id as a button control.
		String controlId = getControlId(o, "control", ButtonConfig.class);
        String context = readContext(o);
		// BUTTON_RELEASED's name is passed to o.a as the second argument; an unknown name throws
		// IllegalArgumentException from valueOf rather than RuleException.
		PushButtonAction.ButtonEvent event = PushButtonAction.ButtonEvent.valueOf(o.a("actionType",
		                                            PushButtonAction.ButtonEvent.BUTTON_RELEASED.name()));
		return new PushButtonAction(controlId, context, event);
	}
}
