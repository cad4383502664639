package com.dalrovia.droidcontrol.config.expression2;

/**
 * Thrown for malformed or unresolvable expression text; its kind is always UNSPECIFIED.
 */
public class ParseException2 extends ExpressionException
{
    public ParseException2(String message)
    {
        super(message);
    }

    public ParseException2(String message, Throwable cause)
    {
        super(message, cause);
    }
}
