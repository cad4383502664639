/*
 * Configures the SWITCH control, which owns a switch-value variable and pairs an action list with
 * an expression. The variable is readable and modifiable, so the control is stateful and scene
 * capable. The main constructor replaces null inputs with empty defaults, and the copy constructor
 * builds a new list and simplifies the expression.
 */
package com.dalrovia.droidcontrol.config.control;

import com.dalrovia.droidcontrol.config.ActionList;
import com.dalrovia.droidcontrol.config.LocalizedString;
import com.dalrovia.droidcontrol.config.expression.Expression;
import com.dalrovia.droidcontrol.config.expression.VariableRef;

import java.util.Collections;
import java.util.Set;

/**
 * Config entry for {@link ControlType#SWITCH}.
 */
public class SwitchConfig extends ControlConfig {

    /**
     * Switch value variable.
     */
    public static final VariableRef VAR_SWITCH_VALUE = var("switch");

    /**
     * Set of variables available in this config.
     */
    public static final Set<VariableRef> VARIABLES = Collections.singleton(VAR_SWITCH_VALUE);

    private ActionList switchSequence;
    private Expression switchExpression;

    public SwitchConfig(String id, LocalizedString label, ActionList sequence, Expression expression) {
        super(id, label);

        // Null becomes an empty ActionList or Constants.NIL, so the copy constructor can use both
        // fields directly.
        this.switchSequence = protectNull(sequence);
        this.switchExpression = protectNull(expression);
    }

    public SwitchConfig(String id, SwitchConfig config) {
        super(id, config);

        // A new list object with the source's entries, so the two configs' lists change
        // independently.
        this.switchSequence = new ActionList();
        switchSequence.addAll(config.switchSequence);
        this.switchExpression = config.switchExpression.simplify();
    }

    @Override
    public ControlType getControlType() {
        return ControlType.SWITCH;
    }

    @Override
    public <V> V accept(ControlVisitor<V> visitor) {
        return visitor.visit(this);
    }

    /**
     * Returns the same one-element set as getModifiableVariables, so both isStateful and
     * isSceneCapable are true.
     */
    @Override
    public Set<VariableRef> getVariables() {
        return VARIABLES;
    }

    @Override
    public Set<VariableRef> getModifiableVariables() {
        return VARIABLES;
    }

    @Override
    public String toString() {
        // A label with default value Light yields "Switch (Light)".
        return "Switch " + super.toString();
    }

    public ActionList getSwitchSequence() {
        return switchSequence;
    }

    public void setSwitchSequence(ActionList switchSequence) {
        this.switchSequence = switchSequence;
    }

    public Expression getSwitchExpression() {
        return switchExpression;
    }

    /**
     * Fires a "switchExpression" change; setSwitchSequence does not.
     */
    public void setSwitchExpression(Expression switchExpression) {
        final Expression oldValue = this.switchExpression;
        this.switchExpression = switchExpression;
        firePropertyChange("switchExpression", oldValue, switchExpression);
    }
}
