package com.dalrovia.droidcontrol.criteria;

/**
 * The base for criteria tied to a control id and a value string. Unlike ProfileVariableCriterion,
 * neither field is checked for null.
 */
public abstract class ControlCriterion extends Criterion {
    protected final String control;
    protected final String value;

    protected ControlCriterion(CriterionType type, String control, String value) {
        super(type);
        this.control = control;
        this.value = value;
    }

    protected ControlCriterion(ControlCriterion other) {
        super(other);
        this.control = other.control;
        this.value = other.value;
    }

    public String getControl() {
        return control;
    }

    public String getContext() {
        return value;
    }
}
