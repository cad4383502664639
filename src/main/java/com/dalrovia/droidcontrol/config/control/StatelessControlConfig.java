/*
 * Serves as the shared base for control configs without variables. Both variable queries return
 * empty sets, so ControlConfig.isStateful and isSceneCapable return false for any subclass that
 * does not override them. The constructors only forward to ControlConfig.
 */
package com.dalrovia.droidcontrol.config.control;

import com.dalrovia.droidcontrol.config.LocalizedString;
import com.dalrovia.droidcontrol.config.expression.VariableRef;

import java.util.Collections;
import java.util.Set;

/**
 * Base class for controls that don't have internal state that gets changed during runtime.
 */
public abstract class StatelessControlConfig extends ControlConfig {

    public StatelessControlConfig(String id,LocalizedString label) {
        super(id,label);
    }

    public StatelessControlConfig(String id, StatelessControlConfig config) {
        super(id, config);
    }

    /**
     * Collections.emptySet is immutable, so callers cannot add variables through the returned set.
     */
    @Override
    public Set<VariableRef> getVariables() {
        return Collections.emptySet();
    }

    @Override
    public Set<VariableRef> getModifiableVariables() {
        return Collections.emptySet();
    }
}
