/*
 * One-argument "urlencode" function that form-encodes a string as UTF-8 and keeps the argument's
 * constant flag.
 */
package com.dalrovia.droidcontrol.config.functions;

import com.dalrovia.droidcontrol.config.expression.EvaluationException;
import com.dalrovia.droidcontrol.config.expression.Expression;
import com.dalrovia.droidcontrol.config.expression.ExpressionVisitor;
import com.dalrovia.droidcontrol.config.expression.Function;
import com.dalrovia.droidcontrol.config.expression.Value;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

final class UrlEncodeFunction extends Function  {
    public UrlEncodeFunction() {
        super("urlencode", 1);
    }

    @Override
    protected Value<String> invoke(ExpressionVisitor<Value<?>, EvaluationException> visitor, Expression[] childExpressions) throws EvaluationException {
        Value<?> left = childExpressions[0].accept(visitor);

        // Only strings are accepted and numbers are not converted, so urlencode(5) throws
        // INVALID_ARGUMENT_TYPE.
        if(!(left.value instanceof String)) {
            throw new EvaluationException(EvaluationException.ErrorCode.INVALID_ARGUMENT_TYPE);
        }

        String str = (String)left.value;
        try {
            // Form encoding turns spaces into '+' and reserved characters into %XX bytes, e.g. "a
            // b&c" becomes "a+b%26c".
            str = URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            throw new IllegalStateException(ex);
        }

        return new Value<String>(str, left.constant);
    }
}
