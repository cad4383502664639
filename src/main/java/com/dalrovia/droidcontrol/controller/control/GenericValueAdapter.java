/*
 * Adapter for one variable whose value may be a string, number or boolean, as produced by
 * evaluating the binding expression with no resolver. Serialization tags strings with "s:" and
 * doubles with "n:" followed by the hex bit form from DoubleValueAdapter.
 */
package com.dalrovia.droidcontrol.controller.control;

import com.dalrovia.droidcontrol.config.ActionList;
import com.dalrovia.droidcontrol.config.expression.EvaluationException;
import com.dalrovia.droidcontrol.config.expression.Expression;
import com.dalrovia.droidcontrol.config.expression.Value;
import com.dalrovia.droidcontrol.config.expression.VariableRef;
import com.dalrovia.droidcontrol.proto.Realm;

public class GenericValueAdapter extends AbstractValueAdapter<Object> {

    private final VariableRef variable;
    private final Expression binding;

    public GenericValueAdapter(VariableRef variable, ActionList sequence, Expression binding) {
        // Starts as the double 0.0 and unconfirmed.
        super(variable, sequence, 0.0d);
        this.variable = variable;
        this.binding = binding;
    }

    @Override
    public Value<?> getVariableState(VariableRef refName) {
        if (!variable.equals(refName)) {
            throw new IllegalArgumentException();
        }

        Object value = getValue();
        // Double and Float are checked before the general Number case, so Integer or Long values
        // are widened to double, while strings and booleans keep their type.
        if (isString(value)) {
            return new Value<String>((String) getValue(), isConfirmed());
        } else if (isDouble(value)) {
            return new Value<Double>((Double) getValue(), isConfirmed());
        } else if (isFloat(value)) {
            return new Value<Double>((double) ((Float) getValue()), isConfirmed());
        } else if (isNumber(value)) {
            return new Value<Double>(((Number) value).doubleValue(), isConfirmed());
        } else if (isBoolean(value)) {
            return new Value<Boolean>((Boolean) getValue(), isConfirmed());
        } else {
            throw new IllegalArgumentException("Generic value is neither String nor Double: " + value);
        }
    }

    @Override
    protected String formatValue(Object value) {
        // "kitchen" becomes "s:kitchen" and 2.0 becomes "n:4000000000000000"; booleans and numbers
        // other than Double are not serializable and throw.
        if (isString(value)) {
            return String.format("s:%s", (String) value);
        } else if (isDouble(value)) {
            return String.format("n:%s", DoubleValueAdapter.toHex((Double) value));
        }

        throw new IllegalArgumentException("Generic value is neither String nor Double: " + value);
    }

    @Override
    protected Object parseValue(String description) {
        // The first two characters are dropped before the prefix is checked, so a description
        // shorter than two characters throws.
        String data = description.substring(2);

        if (description.startsWith("s:")) {
            return data;
        } else if (description.startsWith("n:")) {
            return DoubleValueAdapter.fromHex(data);
        } else {
            // Without a known prefix, the whole description is read as hexadecimal double bits.
            return DoubleValueAdapter.fromHex(description);
        }
    }

    private boolean isDouble(Object value) {
        return value instanceof Double;
    }

    private boolean isNumber(Object value) {
        return value instanceof Number;
    }

    private boolean isFloat(Object value) {
        return value instanceof Float;
    }

    private boolean isString(Object value) {
        return value instanceof String;
    }

    private boolean isBoolean(Object value) {
        return value instanceof Boolean;
    }

    /**
     * The result's runtime type is whatever the expression produced; the cast is unchecked.
     */
    @Override
    protected Value<Object> readFrom(Realm store) throws EvaluationException {
        //noinspection unchecked
        return (Value<Object>) store.evaluateExpression(this.binding, null);
    }
}
