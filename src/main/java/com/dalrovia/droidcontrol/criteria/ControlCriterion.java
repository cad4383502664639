package com.dalrovia.droidcontrol.criteria;

/**
 * The base for criteria tied to a control id and a context string. Unlike ProfileVariableCriterion,
 * neither field is checked for null.
 */
public abstract class ControlCriterion extends Criterion {
    protected final String control;
    protected final String context;

    protected ControlCriterion(CriterionType type, String control, String context) {
        super(type);
        this.control = control;
        this.context = context;
    }

    protected ControlCriterion(ControlCriterion other) {
        super(other);
        this.control = other.control;
        this.context = other.context;
    }

    public String getControl() {
        return control;
    }

    public String getContext() {
        return context;
    }
}
