/*
 * One-argument "len" function that returns the length of a string or byte array as an Integer,
 * constant when its argument is.
 */
package com.dalrovia.droidcontrol.config.functions;

import com.dalrovia.droidcontrol.config.expression.EvaluationException;
import com.dalrovia.droidcontrol.config.expression.Expression;
import com.dalrovia.droidcontrol.config.expression.ExpressionVisitor;
import com.dalrovia.droidcontrol.config.expression.Function;
import com.dalrovia.droidcontrol.config.expression.Value;

final class LengthFunction extends Function  {
    public LengthFunction() {
        super("len", 1);
    }

    @Override
    protected Value<Integer> invoke(ExpressionVisitor<Value<?>, EvaluationException> visitor, Expression[] childExpressions) throws EvaluationException {
        Value<?> left = childExpressions[0].accept(visitor);
        int result = lengthOf(left.value);
        return new Value<Integer>(result, left.constant);
    }

    /**
     * String length counts UTF-16 chars, e.g. "héllo" gives 5, and byte arrays give their element
     * count. Any other type, including numbers and null, throws INVALID_ARGUMENT_TYPE.
     */
    private int lengthOf(Object arg) throws EvaluationException {
        if(arg instanceof String)
            return ((String)arg).length();
        else if(arg instanceof byte[])
            return ((byte[])arg).length;
        else
            throw new EvaluationException(EvaluationException.ErrorCode.INVALID_ARGUMENT_TYPE);
    }
}
