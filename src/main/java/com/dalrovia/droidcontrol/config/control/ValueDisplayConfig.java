/*
 * Configures the VALUE_DISPLAY control, which shows the result of an expression with a
 * description, a unit, a precision and a list of DisplayText mappings from expressions to texts.
 * Its value variable is readable but not modifiable, so the control is stateful but not scene
 * capable. The copy constructor simplifies the expression, copies both localized strings and
 * builds a new list. The DisplayText entries themselves are shared between the two configs.
 */
package com.dalrovia.droidcontrol.config.control;

import com.dalrovia.droidcontrol.config.BaseConfig;
import com.dalrovia.droidcontrol.config.LocalizedString;
import com.dalrovia.droidcontrol.config.expression.Expression;
import com.dalrovia.droidcontrol.config.expression.VariableRef;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Config entry for {@link ControlType#VALUE_DISPLAY}.
 */
public class ValueDisplayConfig extends ControlConfig {

    /**
     * Value variable.
     */
    public static final VariableRef VAR_VALUE = var("value");

    /**
     * Set of variables available in this config.
     */
    public static final Set<VariableRef> VARIABLES = Collections.singleton(VAR_VALUE);

    /**
     * Flag only stored and returned here; its setter fires no property change.
     */
    private boolean visibleLabel;
    private Expression valueExpression;
    private LocalizedString valueDescription;
    private LocalizedString unitString;
    /**
     * Kept as an int without range checks; this class does not interpret it.
     */
    private int precision;
    /**
     * The constructor and setter store the given list itself and the getter returns it, so a
     * caller's later changes to that list show up in this config.
     */
    private List<DisplayText> displayTexts;

    public ValueDisplayConfig(String id,
                              LocalizedString label,
                              boolean visibleLabel,
                              Expression valueExpression,
                              LocalizedString valueDescription,
                              LocalizedString unitString,
                              int precision,
                              List<DisplayText> displayTexts) {
        super(id, label);
        this.visibleLabel = visibleLabel;
        // Only the expression is null-protected, becoming Constants.NIL. The description, unit and
        // list are stored as given.
        this.valueExpression = protectNull(valueExpression);
        this.valueDescription = valueDescription;
        this.unitString = unitString;
        this.precision = precision;
        this.displayTexts = displayTexts;
    }

    public ValueDisplayConfig(String id, ValueDisplayConfig config) {
        super(id, config);
        this.visibleLabel = config.visibleLabel;
        this.valueExpression = config.valueExpression.simplify();
        // Both strings go through LocalizedString's copy constructor, so editing texts on the copy
        // leaves the source's alone. This expects both values to be present.
        this.valueDescription = new LocalizedString(config.valueDescription);
        this.unitString = new LocalizedString(config.unitString);
        this.precision = config.precision;
        // A new list with the same DisplayText objects: the lists change independently, while each
        // entry is shared.
        this.displayTexts = new ArrayList<>(config.displayTexts);
    }

    @Override
    public ControlType getControlType() {
        return ControlType.VALUE_DISPLAY;
    }

    @Override
    public <V> V accept(ControlVisitor<V> visitor) {
        return visitor.visit(this);
    }

    /**
     * The value variable can be read but is left out of getModifiableVariables. isStateful
     * therefore returns true and isSceneCapable false.
     */
    @Override
    public Set<VariableRef> getVariables() {
        return VARIABLES;
    }

    @Override
    public Set<VariableRef> getModifiableVariables() {
        return Collections.emptySet();
    }

    @Override
    public String toString() {
        // A label with default value Temperature yields "ValueDisplay (Temperature)".
        return "ValueDisplay " + super.toString();
    }

    public boolean isVisibleLabel() {
        return visibleLabel;
    }

    public void setVisibleLabel(boolean visibleLabel) {
        this.visibleLabel = visibleLabel;
    }

    public Expression getValueExpression() {
        return valueExpression;
    }

    /**
     * Fires "valueExpression"; setUnitString, setPrecision, setVisibleLabel and setDisplayTexts
     * fire nothing.
     */
    public void setValueExpression(Expression valueExpression) {
        final Expression oldValue = this.valueExpression;
        this.valueExpression = valueExpression;
        firePropertyChange("valueExpression", oldValue, valueExpression);
    }

    public LocalizedString getValueDescription() {
        return valueDescription;
    }

    public void setValueDescription(LocalizedString valueDescription) {
        final LocalizedString oldValue = this.valueDescription;
        this.valueDescription = valueDescription;
        firePropertyChange("valueDescription", oldValue, valueDescription);
    }

    public LocalizedString getUnitString() {
        return unitString;
    }

    public void setUnitString(LocalizedString unitString) {
        this.unitString = unitString;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public List<DisplayText> getDisplayTexts() {
        return displayTexts;
    }

    public void setDisplayTexts(List<DisplayText> displayTexts) {
        this.displayTexts = displayTexts;
    }

    /**
     * Mapping of an expression to a localized description.
     */
    public static final class DisplayText extends BaseConfig {

        /**
         * Both fields are set once in the constructor; the class offers no setters.
         */
        private Expression expression;
        private LocalizedString description;

        public DisplayText(Expression expression, LocalizedString description) {
            // protectNull is ControlConfig's static helper, reachable because this nested class
            // sits inside a ControlConfig subclass even though DisplayText extends BaseConfig. A
            // null expression becomes Constants.NIL.
            this.expression = protectNull(expression);
            this.description = description;
        }

        public Expression getExpression() {
            return expression;
        }

        public LocalizedString getDescription() {
            return description;
        }

        @Override
        public String toString() {
            // Joins the expression's and the description's toString with ": ".
            return expression + ": " + description;
        }
    }
}
