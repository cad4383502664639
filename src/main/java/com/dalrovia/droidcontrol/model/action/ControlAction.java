/*
 * Base of actions that target a control, holding the control id and an optional context string.
 * Both are copied by the copy constructor.
 */
package com.dalrovia.droidcontrol.model.action;

public abstract class ControlAction extends Action {
	protected final String control;
	/**
	 * May be null or empty; ControlActionSerializer then writes no "context" key.
	 */
	protected final String context;

	protected ControlAction(ActionType type, String control, String context) {
		super(type);
        this.control = control;
        this.context = context;
    }

	protected ControlAction(ControlAction original) {
		super(original);
		this.control = original.control;
        this.context = original.context;
	}

	public String getControl() {
        return control;
    }

    public String getContext() {
        return context;
    }
}
