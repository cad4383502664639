/*
 * Configures the SNAPPER control, which keeps a positive and a negative action list and a send
 * interval. It declares no variables, so ControlConfig reports it as neither stateful nor scene
 * capable. The two-argument constructor fills in defaults, the full constructor guards against
 * null lists, and the copy constructor builds new lists. SnapperSwitchConfig builds on this class,
 * which is why toString adds its prefix only for this exact class.
 */
package com.dalrovia.droidcontrol.config.control;

import com.dalrovia.droidcontrol.config.ActionList;
import com.dalrovia.droidcontrol.config.LocalizedString;
import com.dalrovia.droidcontrol.config.expression.VariableRef;

import java.util.Collections;
import java.util.Set;

/**
 * Config entry for {@link ControlType#SNAPPER}.
 */
public class SnapperConfig extends ControlConfig {

    /**
     * Minimum time interval under which not more than one action sequence will get executed.
     */
    public static final int MIN_SNAPPER_SEND_INTERVAL = 100;

    /**
     * Default time interval under which not more than one action sequence will get executed.
     */
    public static final int DEFAULT_SNAPPER_SEND_INTERVAL = 200;

    /**
     * Upper boundary for the slider's runtime executed action sequence limit.
     */
    public static final int MAX_SNAPPER_SEND_INTERVAL = 1000;

    /**
     * Indicator type; the two-argument constructor sets it to IndicatorType.SIGN.
     */
    private IndicatorType sliderSymbols;
    private ActionList snapperPositiveSequence;
    private ActionList snapperNegativeSequence;
    /**
     * Stored as given. The MIN, DEFAULT and MAX constants (100, 200, 1000) are not checked against
     * it in this class.
     */
    private int snapperSendInterval;

    public SnapperConfig(String id, LocalizedString label) {
        // Defaults: SIGN indicator, two empty action lists and DEFAULT_SNAPPER_SEND_INTERVAL,
        // which is 200.
        this(id, label, IndicatorType.SIGN, ActionList.create(), ActionList.create(), DEFAULT_SNAPPER_SEND_INTERVAL);
    }

    public SnapperConfig(String id, LocalizedString label, IndicatorType sliderSymbols, ActionList positiveSequence, ActionList negativeSequence, int snapperSendInterval) {
        super(id, label);

        this.sliderSymbols = sliderSymbols;
        // Null lists become empty ActionLists, so the copy constructor can call addAll on both.
        this.snapperPositiveSequence = protectNull(positiveSequence);
        this.snapperNegativeSequence = protectNull(negativeSequence);
        this.snapperSendInterval = snapperSendInterval;
    }

    public SnapperConfig(String id, SnapperConfig config) {
        super(id, config);

        this.sliderSymbols = config.sliderSymbols;

        // Both lists are rebuilt as new ActionList objects, so changing the entries of one
        // config's list leaves the other config's list unchanged.
        this.snapperPositiveSequence = new ActionList();
        snapperPositiveSequence.addAll(config.snapperPositiveSequence);
        this.snapperNegativeSequence = new ActionList();
        snapperNegativeSequence.addAll(config.snapperNegativeSequence);
        this.snapperSendInterval = config.snapperSendInterval;
    }

    @Override
    public ControlType getControlType() {
        return ControlType.SNAPPER;
    }

    @Override
    public <V> V accept(ControlVisitor<V> visitor) {
        return visitor.visit(this);
    }

    /**
     * Both sets are empty even though this class extends ControlConfig directly rather than
     * StatelessControlConfig.
     */
    @Override
    public Set<VariableRef> getVariables() {
        return Collections.emptySet();
    }

    @Override
    public Set<VariableRef> getModifiableVariables() {
        return Collections.emptySet();
    }

    @Override
    public String toString() {
        // The prefix is added only when the runtime class is exactly SnapperConfig. A subclass
        // that adds its own prefix gets plain "(label)" from here instead of a doubled name.
        return (getClass() == SnapperConfig.class ? "Snapper " : "") + super.toString();
    }

    public IndicatorType getSliderSymbols() {
        return sliderSymbols;
    }

    public void setSliderSymbols(IndicatorType sliderSymbols) {
        this.sliderSymbols = sliderSymbols;
    }

    public ActionList getSnapperPositiveSequence() {
        return snapperPositiveSequence;
    }

    /**
     * The argument becomes the positive sequence; no property change is fired.
     */
    public void setSnapperPositiveSequence(ActionList sliderSequence) {
        this.snapperPositiveSequence = sliderSequence;
    }

    public ActionList getSnapperNegativeSequence() {
        return snapperNegativeSequence;
    }

    public void setSnapperNegativeSequence(ActionList snapperNegativeSequence) {
        this.snapperNegativeSequence = snapperNegativeSequence;
    }

    public int getSnapperSendInterval() {
        return snapperSendInterval;
    }

    public void setSnapperSendInterval(int snapperSendInterval) {
        // Boxed so both the old and new value reach firePropertyChange as objects.
        final Integer oldValue = this.snapperSendInterval;
        this.snapperSendInterval = snapperSendInterval;
        firePropertyChange("snapperSendInterval", oldValue, snapperSendInterval);
    }
}
