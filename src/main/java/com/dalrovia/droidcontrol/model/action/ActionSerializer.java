/*
 * Dispatches action conversion through each ActionType's singleton serializer. Writing picks the
 * serializer from the action's own type. Reading picks it from the stored "type" name, and then
 * fromJson checks that name again before decoding the fields.
 */
package com.dalrovia.droidcontrol.model.action;

import com.dalrovia.droidcontrol.model.ActionSerializerBase;
import com.dalrovia.droidcontrol.model.ControlValidator;
import com.dalrovia.droidcontrol.model.RuleException;

import org.b.c;
import org.b.d;

import lombok.SneakyThrows;

public abstract class ActionSerializer<C extends Action> extends ActionSerializerBase<C> {
	public ActionSerializer(ActionType actionType) {
		super(actionType);
	}

	static d serializeAction(Action action) {
		@SuppressWarnings("unchecked")
		ActionSerializer<Action> s = (ActionSerializer<Action>) action.getType().getSerializer();
		return s.toJson(action);
	}

	@SneakyThrows
	static Action deserializeAction(d data, ControlValidator context) {
		// noinspection ConstantConditions

		try {
			if (false) {
				throw (c) null;
			}
			// An unknown type name fails here with RuleException before any serializer is chosen.
			ActionType actionType = parseEnum(ActionType.class, data);
			@SuppressWarnings("unchecked")
			ActionSerializer<Action>
				s = (ActionSerializer<Action>) actionType.getSerializer();
			return s.fromJson(data, context);
		} catch (c e) {
			// Declared as RuleException but rethrown undeclared through @SneakyThrows, because
			// deserializeAction has no throws clause.
			throw new RuleException(e);
		}
	}
}
