/*
 * Checked error raised when expression text cannot be turned into a tree; its kind is always
 * UNSPECIFIED.
 */
package com.dalrovia.droidcontrol.config.expression2;

public class ParseException extends ExpressionException
{
    public ParseException(String message)
    {
        super(message);
    }

    public ParseException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
