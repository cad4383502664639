/*
 * Double adapter for one variable. It serializes the value as the hexadecimal form of its IEEE 754
 * bits, so every double, NaN and infinities included, survives a describe and setExpression round
 * trip exactly.
 */
package com.dalrovia.droidcontrol.controller.control;

import com.dalrovia.droidcontrol.config.ActionList;
import com.dalrovia.droidcontrol.config.expression.EvaluationException;
import com.dalrovia.droidcontrol.config.expression.Expression;
import com.dalrovia.droidcontrol.config.expression.Value;
import com.dalrovia.droidcontrol.config.expression.VariableRef;
import com.dalrovia.droidcontrol.proto.Realm;

import java.math.BigInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DoubleValueAdapter extends AbstractValueAdapter<Double> {

    private static final Logger logger = LoggerFactory.getLogger("DoubleValueAdapter");

    private final VariableRef variable;
    private final Expression binding;

    public DoubleValueAdapter(VariableRef name, ActionList sequence, Expression binding) {
        super(name, sequence, 0.0d);
        this.variable = name;
        this.binding = binding;
    }

    @Override
    protected final String formatValue(Double var) {
        return toHex(var);
    }

    public static String toHex(Double var) {
        // 1.0 gives "3ff0000000000000" and -2.0 gives "c000000000000000", since toHexString treats
        // the bits as unsigned.
        return Long.toHexString(Double.doubleToLongBits(var));
    }

    @Override
    protected final Double parseValue(String str) {
        return fromHex(str);
    }

    public static Double fromHex(String str) {
        // BigInteger parses hex values above 7fffffffffffffff, which Long.parseLong would reject,
        // and longValue keeps the low 64 bits, so the sign bit comes back intact.
        return Double.longBitsToDouble(new BigInteger(str, 16).longValue());
    }

    @Override
    protected Value<Double> readFrom(Realm store) throws EvaluationException {
        return store.readDouble(this.binding);
    }

    @Override
    public Value<Double> getVariableState(VariableRef refName) {
        if (!variable.equals(refName)) {
            throw new IllegalArgumentException();
        }

        return new Value<Double>(getValue(), isConfirmed());
    }

    public static Double toDouble(Object obj) {
        // Booleans map to 1.0 and 0.0, numbers to their double value, and anything else is logged
        // and treated as 0.0.
        if (obj instanceof Boolean) {
            return Boolean.TRUE.equals(obj) ? 1.0d : 0.0d;
        }

        if (obj instanceof Number) {
            return ((Number) obj).doubleValue();
        }

        logger.debug("DoubleValueAdapter contained value " + obj + "of class " + obj.getClass());
        return 0.0d;
    }
}
