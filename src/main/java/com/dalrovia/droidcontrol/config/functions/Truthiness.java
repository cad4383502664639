/*
 * Turns a condition value into a boolean. Booleans are used as they are, numbers are true when
 * nonzero (0.0 is false, NaN is true), and anything else, including strings and null, throws
 * INVALID_ARGUMENT_TYPE.
 */
package com.dalrovia.droidcontrol.config.functions;

import com.dalrovia.droidcontrol.config.expression.EvaluationException;

class Truthiness {
    public static boolean isTruthy(Object value) throws EvaluationException {
        if(value instanceof Boolean) {
            return (Boolean)value;
        } else if (value instanceof Number) {
            return ((Number)value).doubleValue() != 0;
        } else {
            throw new EvaluationException(EvaluationException.ErrorCode.INVALID_ARGUMENT_TYPE);
        }
    }
}
