/*
 * Converts PushBlindsAction: control and context through ControlActionSerializer, plus the
 * direction's name under "event". On read, the control id must be accepted by the context as a
 * BlindsConfig.
 */
package com.dalrovia.droidcontrol.model.action;

import com.dalrovia.droidcontrol.config.control.BlindsConfig;
import com.dalrovia.droidcontrol.model.RuleException;

import org.b.d;

public class PushBlindsSerializer extends ControlActionSerializer<PushBlindsAction> {
	public static final PushBlindsSerializer INSTANCE = new PushBlindsSerializer();

	@Override
	protected void writeFields(PushBlindsAction action, d o) {
		writePushBlinds(action, o);
	}

	@Override
	protected PushBlindsAction readFields(d o) throws RuleException {
		return readPushBlinds(o);
	}

	private PushBlindsSerializer() {
		super(ActionType.PUSH_BLINDS);
	}

	protected void writePushBlinds(PushBlindsAction action, d o) {
		super.writeFields(action, o);
		// The event must be non-null here, since putEnum calls name() on it.
		putEnum(o, "event", action.getEvent());
	}

	protected PushBlindsAction readPushBlinds(d o) throws RuleException {
		// Fails with RuleException when the context does not accept the id as a blinds control.
		String controlId = getControlId(o, "control", BlindsConfig.class);
        String context = readContext(o);
		// Required key; an unknown direction name becomes RuleException through enumValueOf.
		PushBlindsAction.BlindsDirection event = getEnum(o, "event", PushBlindsAction.BlindsDirection.class);
		return new PushBlindsAction(controlId, context, event);
	}
}
