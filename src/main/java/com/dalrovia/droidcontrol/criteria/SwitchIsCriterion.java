package com.dalrovia.droidcontrol.criteria;

/**
 * Compares a switch control's state with on. toString shows only the control and on, not the
 * inherited context string.
 */
public class SwitchIsCriterion extends ControlCriterion {
    @Override
    public Criterion copyAny() {
        return duplicate();
    }

    private final boolean on;

    public SwitchIsCriterion(String control, String context, boolean on) {
        super(CriterionType.SWITCH_IS, control, context);
        this.on = on;
    }

    private SwitchIsCriterion(SwitchIsCriterion other) {
        super(other);
        this.on = other.on;
    }

    public SwitchIsCriterion duplicate() {
        return new SwitchIsCriterion(this);
    }

    public boolean getOn() {
        return on;
    }

    @Override
    public String toString() {
        return "SwitchIs{" + control + "==" + on + "}";
    }
}
