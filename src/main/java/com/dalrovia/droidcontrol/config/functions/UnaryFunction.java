/*
 * Base for one-argument numeric functions: invoke coerces the argument to double through
 * evaluateAsDouble, then returns the subclass's apply result boxed as a Double, carrying over the
 * argument's constant flag.
 */
package com.dalrovia.droidcontrol.config.functions;

import com.dalrovia.droidcontrol.config.expression.EvaluationException;
import com.dalrovia.droidcontrol.config.expression.Expression;
import com.dalrovia.droidcontrol.config.expression.ExpressionVisitor;
import com.dalrovia.droidcontrol.config.expression.Value;

abstract class UnaryFunction extends ArgumentCoercingFunction {
    public UnaryFunction(String name) {
        super(name, 1);
    }

    @Override
    protected Value<?> invoke(ExpressionVisitor<Value<?>, EvaluationException> visitor, Expression[] childExpressions) throws EvaluationException {
        Value<Double> left = evaluateAsDouble(visitor, childExpressions[0]);
        return new Value<Object>(apply(left.value), left.constant);
    }

    protected abstract double apply(double arg);
}
