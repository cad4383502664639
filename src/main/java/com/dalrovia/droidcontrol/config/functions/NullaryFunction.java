/*
 * Base for zero-argument numeric functions: invoke ignores the visitor and the child expressions
 * and wraps the subclass's compute result.
 */
package com.dalrovia.droidcontrol.config.functions;

import com.dalrovia.droidcontrol.config.expression.EvaluationException;
import com.dalrovia.droidcontrol.config.expression.Expression;
import com.dalrovia.droidcontrol.config.expression.ExpressionVisitor;
import com.dalrovia.droidcontrol.config.expression.Value;

abstract class NullaryFunction extends ArgumentCoercingFunction {
    public NullaryFunction(String name) {
        super(name, 0);
    }

    @Override
    protected Value<?> invoke(ExpressionVisitor<Value<?>, EvaluationException> visitor, Expression[] childExpressions) {
        // Marked non-constant whatever the subclass computes, so the result is never treated as a
        // fixed value.
        return new Value<Object>(compute(), false);
    }

    protected abstract double compute();
}
