package com.dalrovia.droidcontrol.config.control;

import com.dalrovia.droidcontrol.config.ActionList;
import com.dalrovia.droidcontrol.config.BaseConfig;
import com.dalrovia.droidcontrol.config.LocalizedString;
import com.dalrovia.droidcontrol.config.expression.Expression;
import com.dalrovia.droidcontrol.config.expression.VariableRef;
import com.dalrovia.droidcontrol.config.expression2.Constants;

import java.util.Set;

/**
 * Base class for control configs. Provides common helper methods to be used by subclasses.
 */
public abstract class ControlConfig extends BaseConfig {

    private final String id;
    private LocalizedString label;
    private String note = "";

    /**
     * Copy constructor. The id is passed in separately, so a copy given a new id is not equal to
     * its source. The label is copied into a new LocalizedString, and a null label stays null.
     */
    public ControlConfig(String id, ControlConfig config) {
        this.id = id;
        if (config.label != null) {
            this.label = new LocalizedString(config.label);
        }
        this.note = config.note;
    }

    public ControlConfig(String id, LocalizedString label) {
        this.id = id;
        this.label = label;
    }

    /**
     * Creates a reference to a variable within the namespace of controls.
     *
     * @param name Name of the variable.
     * @return The variable reference.
     */
    protected static VariableRef var(String name) {
        // Every control variable lives in the "ctrl" namespace. Subclasses that call var("switch")
        // therefore build references with the same namespace and the same name.
        return new VariableRef("ctrl", name);
    }

    /**
     * Replaces a null ActionList by an empty ActionList.
     *
     * @param sequence The given sequence.
     * @return The same sequence if it is not null, an empty ActionList otherwise.
     */
    protected static ActionList protectNull(ActionList sequence) {
        return sequence == null ? ActionList.create() : sequence;
    }

    /**
     * Replaces null {@link com.dalrovia.droidcontrol.config.expression.Expression} instances by {@link Constants#NIL}.
     *
     * @param expression The given expression.
     * @return The same expression if it is not null, {@link Constants#NIL} otherwise.
     */
    protected static Expression protectNull(Expression expression) {
        return expression == null ? Constants.NIL : expression;
    }

    public String getId() {
        return id;
    }

    public LocalizedString getLabel() {
        return label;
    }

    public void setLabel(LocalizedString label) {
        final LocalizedString oldValue = this.label;
        this.label = label;
        // The field is assigned before the event fires, so a listener that reads getLabel() gets
        // the new value.
        firePropertyChange("label", oldValue, label);
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        final String oldValue = this.note;
        this.note = note;
        firePropertyChange("note", oldValue, note);
    }

    /**
     * True only when a subclass reports at least one modifiable variable.
     */
    public final boolean isSceneCapable() {
        return !getModifiableVariables().isEmpty();
    }

    /**
     * Read-only variables count here too. ValueDisplayConfig is therefore stateful but not
     * scene-capable.
     */
    public final boolean isStateful() {
        return !getVariables().isEmpty();
    }

    /**
     * Equality depends only on the id. Label, note and concrete type are ignored, so a
     * SwitchConfig and a SliderConfig with the same id are equal. Two null ids are equal.
     */
    @Override
    public boolean equals(Object other) {
        boolean result = false;

        if (other instanceof ControlConfig) {
            final String otherId = ((ControlConfig) other).id;

            if (id == null) {
                result = otherId == null;
            } else if (otherId != null) {
                result = otherId.equals(id);
            }
        }

        return result;
    }

    @Override
    public String toString() {
        // Shows only the default label value in parentheses, or "()" when the label is null.
        return "(" + (label == null ? "" : label.getDefaultValue()) + ")";
    }

    public abstract ControlType getControlType();

    public abstract <V> V accept(ControlVisitor<V> visitor);

    public abstract Set<VariableRef> getVariables();

    public abstract Set<VariableRef> getModifiableVariables();
}
