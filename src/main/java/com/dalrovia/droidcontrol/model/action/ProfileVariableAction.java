/*
 * Base of actions that act on one profile variable. It rejects a null reference before any
 * subclass constructor code runs, and copies share the same reference object.
 */
package com.dalrovia.droidcontrol.model.action;

import com.dalrovia.droidcontrol.profile.ProfileVariableReference;

public abstract class ProfileVariableAction extends Action {
	protected final ProfileVariableReference profileVariableReference;

	protected ProfileVariableAction(ActionType type, ProfileVariableReference ref) {
		super(type);
		if (ref == null) {
			throw new IllegalArgumentException();
		}
		profileVariableReference = ref;
	}

	protected ProfileVariableAction(ProfileVariableAction original) {
		super(original);
		profileVariableReference = original.profileVariableReference;
	}

	public final ProfileVariableReference getProfileVariableReference() {
		return profileVariableReference;
	}
}
