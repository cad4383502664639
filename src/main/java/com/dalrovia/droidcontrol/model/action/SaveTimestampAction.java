/*
 * Action that records a timestamp into a profile variable. It accepts only a reference whose type
 * is TIMESTAMP, and copies keep the same reference object.
 */
package com.dalrovia.droidcontrol.model.action;

import com.dalrovia.droidcontrol.profile.ProfileVariableReference;
import com.dalrovia.droidcontrol.profile.ProfileVariableType;

public class SaveTimestampAction extends ProfileVariableAction {

	@Override
	public Action copy() {
		return duplicate();
	}

	public SaveTimestampAction(ProfileVariableReference ref) {
		super(ActionType.SAVE_TIMESTAMP, ref);
		// This runs after the superclass has rejected a null reference, so getType is never called
		// on null here.
		if (ref.getType() != ProfileVariableType.TIMESTAMP) {
			throw new IllegalArgumentException();
		}
	}

	private SaveTimestampAction(SaveTimestampAction original) {
		super(original);
	}

	public SaveTimestampAction duplicate() {
		return new SaveTimestampAction(this);
	}

	@Override
	public String toString() {
		return "SaveTimestamp{" +
				"profileVariableReference=" + profileVariableReference +
				'}';
	}
}
