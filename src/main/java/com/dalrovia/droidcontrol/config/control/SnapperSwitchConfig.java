/*
 * Configures the SNAPPER_SWITCH control: a snapper, as in SnapperConfig, plus a switch with its
 * own action list and expression. Unlike the plain snapper it declares one variable, the switch
 * value, and reports it as modifiable, so the control counts as stateful and scene capable.
 * Constructors let SnapperConfig handle the snapper part first and then set up the switch part.
 */
package com.dalrovia.droidcontrol.config.control;

import com.dalrovia.droidcontrol.config.ActionList;
import com.dalrovia.droidcontrol.config.LocalizedString;
import com.dalrovia.droidcontrol.config.expression.Expression;
import com.dalrovia.droidcontrol.config.expression.VariableRef;
import com.dalrovia.droidcontrol.config.expression2.Constants;

import java.util.Collections;
import java.util.Set;

/**
 * Config entry for {@link ControlType#SNAPPER_SWITCH}.
 */
public class SnapperSwitchConfig extends SnapperConfig {

    /**
     * Switch value variable.
     */
    public static final VariableRef VAR_SWITCH_VALUE = var("switch");

    /**
     * Set of variables available in this config.
     */
    public static final Set<VariableRef> VARIABLES = Collections.singleton(VAR_SWITCH_VALUE);

    /**
     * Switch part, held next to the inherited positive and negative snapper sequences.
     */
    private ActionList switchSequence;
    private Expression switchExpression;

    public SnapperSwitchConfig(String id, LocalizedString label) {
        // Same defaults as the SnapperConfig two-argument constructor, plus an empty switch list
        // and Constants.NIL as the switch expression.
        this(id, label, IndicatorType.SIGN, ActionList.create(), ActionList.create(), DEFAULT_SNAPPER_SEND_INTERVAL, ActionList.create(), Constants.NIL);
    }

    public SnapperSwitchConfig(String id,
                               LocalizedString label,
                               IndicatorType sliderSymbols,
                               ActionList snapperPositiveSequence,
                               ActionList snapperNegativeSequence,
                               int snapperSendInterval,
                               ActionList switchSequence,
                               Expression switchExpression) {
        // SnapperConfig replaces null snapper lists; the switch arguments are protected here.
        super(id, label, sliderSymbols, snapperPositiveSequence, snapperNegativeSequence, snapperSendInterval);
        this.switchSequence = protectNull(switchSequence);
        this.switchExpression = protectNull(switchExpression);
    }

    public SnapperSwitchConfig(String id, SnapperSwitchConfig config) {
        // After SnapperConfig copies both snapper lists, the switch list is rebuilt and the switch
        // expression simplified, which relies on it being non-null.
        super(id, config);
        this.switchSequence = new ActionList();
        switchSequence.addAll(config.switchSequence);
        this.switchExpression = config.switchExpression.simplify();
    }

    @Override
    public ControlType getControlType() {
        return ControlType.SNAPPER_SWITCH;
    }

    @Override
    public <V> V accept(ControlVisitor<V> visitor) {
        return visitor.visit(this);
    }

    /**
     * Replaces SnapperConfig's empty sets with the one-element switch set, making isStateful and
     * isSceneCapable return true.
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
        // SnapperConfig.toString adds no prefix for this class. A label whose default value is Fan
        // therefore gives "Snapper Switch (Fan)".
        return "Snapper Switch " + super.toString();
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
     * Fires a "switchExpression" change; setSwitchSequence does not fire.
     */
    public void setSwitchExpression(Expression switchExpression) {
        final Expression oldValue = this.switchExpression;
        this.switchExpression = switchExpression;
        firePropertyChange("switchExpression", oldValue, switchExpression);
    }
}
