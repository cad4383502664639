/*
 * Base for expression functions whose arguments must be numeric. It supplies a helper that
 * evaluates one argument expression through the visitor and returns it as a double. The helper
 * keeps the evaluated value's constant flag, so callers can combine flags to decide whether their
 * own result is constant.
 */
package com.dalrovia.droidcontrol.config.functions;

import com.dalrovia.droidcontrol.config.expression.EvaluationException;
import com.dalrovia.droidcontrol.config.expression.Expression;
import com.dalrovia.droidcontrol.config.expression.ExpressionVisitor;
import com.dalrovia.droidcontrol.config.expression.Function;
import com.dalrovia.droidcontrol.config.expression.Value;

abstract class ArgumentCoercingFunction extends Function {
    public ArgumentCoercingFunction(String name, int arity) {
        super(name, arity);
    }

    protected Value<Double> evaluateAsDouble(ExpressionVisitor<Value<?>, EvaluationException> visitor, Expression expression) throws EvaluationException {
        Value<?> value = expression.accept(visitor);
        // Integer, Long and other Number results are widened with doubleValue, e.g. 3 becomes 3.0.
        // Strings, booleans, byte arrays and null fail every check and throw
        // INVALID_ARGUMENT_TYPE.
        if (value.value instanceof Double)
            return (Value<Double>) value;
        if (value.value instanceof Number) {
            double coerced = ((Number) value.value).doubleValue();
            return new Value<Double>(coerced, value.constant);
        } else {
            throw new EvaluationException(EvaluationException.ErrorCode.INVALID_ARGUMENT_TYPE);
        }
    }
}
