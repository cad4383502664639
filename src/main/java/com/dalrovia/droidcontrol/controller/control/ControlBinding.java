package com.dalrovia.droidcontrol.controller.control;

import com.dalrovia.droidcontrol.config.expression.Resolver;
import com.dalrovia.droidcontrol.config.expression.Value;
import com.dalrovia.droidcontrol.config.expression.VariableRef;
import com.dalrovia.droidcontrol.proto.Realm;

import java.util.Set;

/**
 * Link between a control and the realm variables it reports through getVariables and
 * getVariableState.
 */
public interface ControlBinding<V> {

    /**
     * Updates the control with the given values and resolver.
     */
    void updateWith(Realm values, Resolver calculator);

    /**
     * Updates the control with the given values.
     */
    void update(Realm realm);

    /**
     * Update the expression backing this binding.
     */
    void setExpression(String expression);

    /**
     * Gets the variables this binding is using.
     */
    Set<VariableRef> getVariables();

    /**
     * Gets a description of this binding.
     */
    String describe();

    /**
     * Gets variable state of this binding.
     */
    Value<?> getVariableState(VariableRef ref);
}
