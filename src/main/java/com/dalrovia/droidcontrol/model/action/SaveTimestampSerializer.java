/*
 * Converts SaveTimestampAction by storing only its variable reference under "variable"; the base
 * class adds "type". Because reading goes through the action constructor, a stored reference that
 * is not of TIMESTAMP type fails with IllegalArgumentException.
 */
package com.dalrovia.droidcontrol.model.action;

import com.dalrovia.droidcontrol.profile.ProfileVariableReference;

import org.b.d;

public class SaveTimestampSerializer extends ActionSerializer<SaveTimestampAction> {
	public static final SaveTimestampSerializer INSTANCE = new SaveTimestampSerializer();

	@Override
	protected void writeFields(SaveTimestampAction action, d o) {
		writeSaveTimestamp(action, o);
	}

	@Override
	protected SaveTimestampAction readFields(d o) {
		return readSaveTimestamp(o);
	}

	private SaveTimestampSerializer() {
		super(ActionType.SAVE_TIMESTAMP);
	}

	protected void writeSaveTimestamp(SaveTimestampAction action, d o) {
		putProfileVariableRef(o, "variable", action.getProfileVariableReference());
	}

	protected SaveTimestampAction readSaveTimestamp(d o) {
		ProfileVariableReference pvr = getProfileVariable(o, "variable");
		// A non-TIMESTAMP reference throws IllegalArgumentException here rather than
		// RuleException.
		return new SaveTimestampAction(pvr);
	}
}
