package com.dalrovia.droidcontrol.controller;

import com.dalrovia.droidcontrol.config.control.ControlConfig;
import com.dalrovia.droidcontrol.controller.control.ControlState;
import com.dalrovia.droidcontrol.controller.control.StateListener;

/**
 * A {@link ViewController} that receives input from and responds to a {@link ControlState}.
 * The controller registers itself as a listener on the state.
 */
public abstract class StatefulController<C extends ControlConfig, S extends ControlState<C>>
        extends ViewController<C>
        implements StateListener {

    /**
     * May be null; subclasses must check it before use.
     */
    protected final S state;

    StatefulController(C config, S state) {
        super(config);

        this.state = state;

        if (state != null) {
            // Registering here means onStateChanged can arrive before createView has built any
            // widget.
            state.addListener(this);
        }
    }

    public S getState() {
        return state;
    }

    @Override
    public void reset() {
        if (state != null) {
            state.removeListener(this);
        }
    }
}
