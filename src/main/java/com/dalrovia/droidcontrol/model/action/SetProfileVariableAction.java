/*
 * Action that assigns a fixed value to a profile variable. The value must be non-null and must
 * match the reference's type when the action is built, and copies share both the reference and the
 * value object.
 */
package com.dalrovia.droidcontrol.model.action;

import com.dalrovia.droidcontrol.profile.ProfileVariableReference;

public class SetProfileVariableAction extends ProfileVariableAction {
	private final Object value;

	@Override
	public Action copy() {
		return duplicate();
	}

	public SetProfileVariableAction(ProfileVariableReference ref, Object value) {
		super(ActionType.SET_PROFILE_VARIABLE, ref);
		// The null check comes first, so matches is never asked about a null value.
		if (value == null) {
			throw new IllegalArgumentException();
		}
		// A value that the variable's type does not accept is rejected here, so every instance
		// holds a value valid for its reference.
		if (!ref.getType().matches(value)) {
			throw new IllegalArgumentException();
		}
		this.value = value;
	}

	private SetProfileVariableAction(SetProfileVariableAction original) {
		super(original);
		// Only the reference is copied, so a mutable value is shared with the original.
		this.value = original.value;
	}

	public SetProfileVariableAction duplicate() {
		return new SetProfileVariableAction(this);
	}

	public Object getValue() {
		return value;
	}

	@Override
	public String toString() {
		return "SetProfileVariable{" +
				"profileVariableReference=" + profileVariableReference +
				", value=" + value +
				'}';
	}
}
