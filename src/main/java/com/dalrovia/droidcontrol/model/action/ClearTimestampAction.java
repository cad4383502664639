/*
 * Action that clears a timestamp profile variable. It accepts only a reference whose type is
 * TIMESTAMP, and copies keep the same reference object.
 */
package com.dalrovia.droidcontrol.model.action;

import com.dalrovia.droidcontrol.profile.ProfileVariableReference;
import com.dalrovia.droidcontrol.profile.ProfileVariableType;

public class ClearTimestampAction extends ProfileVariableAction {

	@Override
	public Action copy() {
		return duplicate();
	}

	public ClearTimestampAction(ProfileVariableReference ref) {
		super(ActionType.CLEAR_TIMESTAMP, ref);
		// A null reference is already rejected by the superclass constructor, so getType is never
		// called on null here.
		if (ref.getType() != ProfileVariableType.TIMESTAMP) {
			throw new IllegalArgumentException();
		}
	}

	private ClearTimestampAction(ClearTimestampAction original) {
		super(original);
	}

	public ClearTimestampAction duplicate() {
		return new ClearTimestampAction(this);
	}

	@Override
	public String toString() {
		return "ClearTimestamp{" +
				"profileVariableReference=" + profileVariableReference +
				'}';
	}
}
