/*
 * Action that holds an int delay, with no range check at construction. copy builds a new instance
 * through the public copy constructor.
 */
package com.dalrovia.droidcontrol.model.action;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WaitAction extends Action {
    @SuppressWarnings("unused")
    private final static Logger LOGGER = LoggerFactory.getLogger(WaitAction.class.getSimpleName());

    private final int delay;

    public WaitAction(int delay) {
        super(ActionType.WAIT);
        this.delay = delay;
    }

    public WaitAction(WaitAction other) {
        super(other);
        this.delay = other.delay;
    }

    @Override
    public Action copy() {
        return new WaitAction(this);
    }

    @Override
    public String toString() {
        // Prints the raw delay followed by ms, e.g. Wait{500ms}.
        return "Wait{" + delay + "ms}";
    }

    public int getDelay() {
        return delay;
    }
}
