/*
 * Three-argument conditional "if": evaluates the condition, then evaluates and returns only the
 * branch it selects.
 */
package com.dalrovia.droidcontrol.config.functions;

import com.dalrovia.droidcontrol.config.expression.EvaluationException;
import com.dalrovia.droidcontrol.config.expression.Expression;
import com.dalrovia.droidcontrol.config.expression.ExpressionVisitor;
import com.dalrovia.droidcontrol.config.expression.Function;
import com.dalrovia.droidcontrol.config.expression.Value;

final class IfFunction extends Function {
    public IfFunction() {
        super("if", 3);
    }

    @Override
    protected Value<?> invoke(ExpressionVisitor<Value<?>, EvaluationException> visitor, Expression[] childExpressions) throws EvaluationException {
        Value<?> left = childExpressions[0].accept(visitor);
        Value<?> result;

        // The branch not selected is never evaluated, so its errors are not raised. A condition
        // that is neither boolean nor numeric throws from Truthiness.
        if(Truthiness.isTruthy(left.value)) {
            result = childExpressions[1].accept(visitor);
        } else {
            result = childExpressions[2].accept(visitor);
        }

        // Constant only if both the condition and the taken branch are constant; the result keeps
        // the branch's own type.
        return new Value(result.value, result.constant && left.constant);
    }
}
