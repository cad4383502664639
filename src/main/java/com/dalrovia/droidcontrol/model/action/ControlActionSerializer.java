/*
 * Writes the shared "control" and optional "context" keys. Subclasses call super.writeFields and
 * then add their own fields, and they read the context with readContext.
 */
package com.dalrovia.droidcontrol.model.action;

import org.b.d;

public abstract class ControlActionSerializer<A extends ControlAction>
			extends ActionSerializer<A>
{
	public ControlActionSerializer(ActionType actionType) {
		super(actionType);
	}

	@Override
	protected void writeFields(A action, d o) {
		putRawString(o, "control", action.getControl());
		final String context = action.getContext();
		// Null and empty contexts are both left out, so a read can give back null where an empty
		// string was stored.
		if(context != null && !context.isEmpty()){
			o.a("context", (Object) context);
		}
	}

	protected String readContext(d o) {
		return o.l("context");
	}
}
