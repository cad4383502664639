/*
 * Base for two-argument numeric functions: invoke evaluates the left argument and then the right,
 * coerces both to double, and passes them to the subclass's apply.
 */
package com.dalrovia.droidcontrol.config.functions;

import com.dalrovia.droidcontrol.config.expression.EvaluationException;
import com.dalrovia.droidcontrol.config.expression.Expression;
import com.dalrovia.droidcontrol.config.expression.ExpressionVisitor;
import com.dalrovia.droidcontrol.config.expression.Value;

abstract class BinaryFunction extends ArgumentCoercingFunction {
    public BinaryFunction(String name) {
        super(name, 2);
    }

    @Override
    protected Value<?> invoke(ExpressionVisitor<Value<?>, EvaluationException> visitor, Expression[] childExpressions) throws EvaluationException {
        Value<Double> left = evaluateAsDouble(visitor, childExpressions[0]);
        Value<Double> right = evaluateAsDouble(visitor, childExpressions[1]);
        // The result is constant only when both arguments are constant, so max(2, random()) is
        // marked non-constant because random's value is never constant.
        return new Value<Object>(apply(left.value, right.value), left.constant && right.constant);
    }

    protected abstract double apply(double left, double right);
}
