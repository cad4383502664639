/*
 * Configures the SLIDER_SWITCH control: a slider, as in SliderConfig, plus a switch with its own
 * action list and expression. Its VARIABLES set holds both the slider and the switch variable, and
 * both are reported as modifiable. Each constructor first lets SliderConfig set up the slider part
 * and then fills the switch part in the same way.
 */
package com.dalrovia.droidcontrol.config.control;

import com.dalrovia.droidcontrol.config.ActionList;
import com.dalrovia.droidcontrol.config.LocalizedString;
import com.dalrovia.droidcontrol.config.expression.Expression;
import com.dalrovia.droidcontrol.config.expression.VariableRef;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Config entry for {@link ControlType#SLIDER_SWITCH}.
 */
public class SliderSwitchConfig extends SliderConfig {

    /**
     * Switch value variable.
     */
    public static final VariableRef VAR_SWITCH_VALUE = var("switch");

    /**
     * Set of variables available in this config.
     */
    public static final Set<VariableRef> VARIABLES = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList(
                    VAR_SLIDER_VALUE,
                    VAR_SWITCH_VALUE)));

    /**
     * Switch part, kept apart from the inherited slider sequence and expression.
     */
    private ActionList switchSequence;
    private Expression switchExpression;

    public SliderSwitchConfig(String id,
                              LocalizedString label,
                              IndicatorType sliderSymbols,
                              ActionList sliderSequence,
                              Expression sliderExpression,
                              int sliderSendInterval,
                              ActionList switchSequence,
                              Expression switchExpression) {
        // SliderConfig replaces null slider arguments; the switch arguments get the same null
        // protection below.
        super(id, label, sliderSymbols, sliderSequence, sliderExpression, sliderSendInterval);
        this.switchSequence = protectNull(switchSequence);
        this.switchExpression = protectNull(switchExpression);
    }

    public SliderSwitchConfig(String id, SliderSwitchConfig config) {
        // The SliderConfig copy constructor copies the slider list and simplifies the slider
        // expression first; the next lines do the same for the switch part.
        super(id, config);
        this.switchSequence = new ActionList();
        switchSequence.addAll(config.switchSequence);
        this.switchExpression = config.switchExpression.simplify();
    }

    @Override
    public ControlType getControlType() {
        return ControlType.SLIDER_SWITCH;
    }

    @Override
    public <V> V accept(ControlVisitor<V> visitor) {
        return visitor.visit(this);
    }

    /**
     * This class's static VARIABLES hides SliderConfig.VARIABLES, which holds only the slider
     * variable. Overriding both getters makes the set with both variables the one in use.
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
        return "Slider Switch " + super.toString();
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
     * Fires a "switchExpression" change with the old and new value; setSwitchSequence fires
     * nothing.
     */
    public void setSwitchExpression(Expression switchExpression) {
        final Expression oldValue = this.switchExpression;
        this.switchExpression = switchExpression;
        firePropertyChange("switchExpression", oldValue, switchExpression);
    }
}
