/*
 * Converts ClearTimestampAction by storing only its variable reference under "variable"; the base
 * class adds "type". Because reading goes through the action constructor, a stored reference that
 * is not of TIMESTAMP type fails with IllegalArgumentException.
 */
package com.dalrovia.droidcontrol.model.action;

import com.dalrovia.droidcontrol.profile.ProfileVariableReference;

import org.b.d;

public class ClearTimestampSerializer extends ActionSerializer<ClearTimestampAction> {
	public static final ClearTimestampSerializer INSTANCE = new ClearTimestampSerializer();

	@Override
	protected void writeFields(ClearTimestampAction action, d o) {
		writeClearTimestamp(action, o);
	}

	@Override
	protected ClearTimestampAction readFields(d o) {
		return readClearTimestamp(o);
	}

	private ClearTimestampSerializer() {
		super(ActionType.CLEAR_TIMESTAMP);
	}

	protected void writeClearTimestamp(ClearTimestampAction action, d o) {
		putProfileVariableRef(o, "variable", action.getProfileVariableReference());
	}

	protected ClearTimestampAction readClearTimestamp(d o) {
		ProfileVariableReference pvr = getProfileVariable(o, "variable");
		// A non-TIMESTAMP reference throws IllegalArgumentException here rather than
		// RuleException.
		return new ClearTimestampAction(pvr);
	}
}
