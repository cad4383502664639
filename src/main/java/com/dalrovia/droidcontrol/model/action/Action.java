/*
 * The base of every action, carrying an ActionType that is fixed at construction and kept by copy
 * construction. Conversion in both directions is delegated to the serializer that the type
 * selects.
 */
package com.dalrovia.droidcontrol.model.action;

import com.dalrovia.droidcontrol.model.ControlValidator;

import org.b.d;

public abstract class Action {
	private final ActionType type;

	protected Action(ActionType type) {
		this.type = type;
	}

	protected Action(Action original) {
		this.type = original.type;
	}

	public abstract Action copy();

	public ActionType getType() {
		return type;
	}

	public static Action fromJson(d o, ControlValidator context) {
		return ActionSerializer.deserializeAction(o, context);
	}

	public d toJson() {
		return ActionSerializer.serializeAction(this);
	}
}
