/*
 * Configures the SLIDER control, which owns one variable, the slider value, that is both readable
 * and modifiable. The main constructor replaces a null sequence or expression with empty defaults.
 * The copy constructor builds a new action list and simplifies the expression. SliderSwitchConfig
 * extends this class and reuses both constructors before adding its switch part.
 */
package com.dalrovia.droidcontrol.config.control;

import com.dalrovia.droidcontrol.config.ActionList;
import com.dalrovia.droidcontrol.config.LocalizedString;
import com.dalrovia.droidcontrol.config.expression.Expression;
import com.dalrovia.droidcontrol.config.expression.VariableRef;

import java.util.Collections;
import java.util.Set;

/**
 * Config entry for {@link ControlType#SLIDER}.
 */
public class SliderConfig extends ControlConfig {

    /**
     * Time interval under which not more than one action sequence will get executed.
     */
    public static final int DEFAULT_SLIDER_SEND_INTERVAL = 200;

    /**
     * Upper boundary for the slider's runtime executed action sequence limit.
     */
    public static final int MAX_SLIDER_SEND_INTERVAL = 1000;

    /**
     * Slider value variable.
     */
    public static final VariableRef VAR_SLIDER_VALUE = var("slider");

    /**
     * Set of variables available in this config.
     */
    public static final Set<VariableRef> VARIABLES = Collections.singleton(VAR_SLIDER_VALUE);

    private IndicatorType sliderSymbols;
    private ActionList sliderSequence;
    private Expression sliderExpression;
    /**
     * Stored as given, with no range check in this class; zero marks send-on-release mode, as
     * isSliderSendOnReleaseOnly shows.
     */
    private int sliderSendInterval;

    public SliderConfig(String id, LocalizedString label, IndicatorType sliderSymbols, ActionList sequence, Expression expression, int sliderSendInterval) {
        super(id, label);

        this.sliderSymbols = sliderSymbols;
        // A null sequence becomes an empty ActionList and a null expression becomes Constants.NIL.
        // This lets the copy constructor call addAll and simplify on these fields without null
        // checks.
        this.sliderSequence = protectNull(sequence);
        this.sliderExpression = protectNull(expression);
        this.sliderSendInterval = sliderSendInterval;
    }

    public SliderConfig(String id, SliderConfig config) {
        super(id, config);

        this.sliderSymbols = config.sliderSymbols;

        // The list object is new, so adding or removing entries in one config does not change the
        // other config's list.
        this.sliderSequence = new ActionList();
        sliderSequence.addAll(config.sliderSequence);

        // Relies on sliderExpression being non-null, which the main constructor ensures through
        // protectNull.
        this.sliderExpression = config.sliderExpression.simplify();
        this.sliderSendInterval = config.sliderSendInterval;
    }

    @Override
    public ControlType getControlType() {
        return ControlType.SLIDER;
    }

    @Override
    public <V> V accept(ControlVisitor<V> visitor) {
        return visitor.visit(this);
    }

    /**
     * getVariables and getModifiableVariables return the same one-element set.
     * ControlConfig.isStateful and isSceneCapable therefore both return true for a slider.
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
        // With a label whose default value is Kitchen this yields "Slider (Kitchen)"; without a
        // label it yields "Slider ()".
        return "Slider " + super.toString();
    }

    public IndicatorType getSliderSymbols() {
        return sliderSymbols;
    }

    public void setSliderSymbols(IndicatorType sliderSymbols) {
        this.sliderSymbols = sliderSymbols;
    }

    public ActionList getSliderSequence() {
        return sliderSequence;
    }

    public void setSliderSequence(ActionList sliderSequence) {
        this.sliderSequence = sliderSequence;
    }

    public Expression getSliderExpression() {
        return sliderExpression;
    }

    public void setSliderExpression(Expression sliderExpression) {
        final Expression oldValue = this.sliderExpression;
        this.sliderExpression = sliderExpression;
        firePropertyChange("sliderExpression", oldValue, sliderExpression);
    }

    public int getSliderSendInterval() {
        return sliderSendInterval;
    }

    public void setSliderSendInterval(int sliderSendInterval) {
        // Boxed so the old value is an object for firePropertyChange; the new int is autoboxed in
        // the call.
        final Integer oldValue = this.sliderSendInterval;
        this.sliderSendInterval = sliderSendInterval;
        firePropertyChange("sliderSendInterval", oldValue, sliderSendInterval);
    }

    /**
     * An interval of 0 returns true; any other value, such as the default 200, returns false.
     */
    public boolean isSliderSendOnReleaseOnly() {
        return sliderSendInterval == 0;
    }
}
