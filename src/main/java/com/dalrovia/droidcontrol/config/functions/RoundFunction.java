/*
 * One-argument "round" function that coerces its argument to double and returns the nearest whole
 * number as a Long.
 */
package com.dalrovia.droidcontrol.config.functions;

import com.dalrovia.droidcontrol.config.expression.EvaluationException;
import com.dalrovia.droidcontrol.config.expression.Expression;
import com.dalrovia.droidcontrol.config.expression.ExpressionVisitor;
import com.dalrovia.droidcontrol.config.expression.Value;

final class RoundFunction extends ArgumentCoercingFunction  {
    public RoundFunction() {
        super("round", 1);
    }

    @Override
    protected Value<?> invoke(ExpressionVisitor<Value<?>, EvaluationException> visitor, Expression[] childExpressions) throws EvaluationException {
        Value<Double> left = evaluateAsDouble(visitor, childExpressions[0]);
        // Math.round rounds halves toward positive infinity, e.g. 2.5 gives 3 and -2.5 gives -2;
        // NaN gives 0.
        long result = Math.round(left.value);
        return new Value<Long>(result, left.constant);
    }
}
