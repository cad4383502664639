/*
 * Base checked exception for expression handling. It carries an ErrorKind beside the message, so
 * callers can tell an unsupported version from other failures.
 */
package com.dalrovia.droidcontrol.config.expression2;

public class ExpressionException extends Exception
{
    public static enum ErrorKind
    {
        UNSUPPORTED_VERSION,
        UNSPECIFIED;
    }

    /**
     * UNSPECIFIED unless the kind-taking constructor is used.
     */
    private final ErrorKind kind;

    public ExpressionException(String message)
    {
        super(message);
        this.kind = ErrorKind.UNSPECIFIED;
    }

    public ExpressionException(Throwable cause)
    {
        super(cause);
        this.kind = ErrorKind.UNSPECIFIED;
    }

    public ExpressionException(String message, Throwable cause)
    {
        super(message, cause);
        this.kind = ErrorKind.UNSPECIFIED;
    }

    /**
     * The only constructor that can set a kind other than UNSPECIFIED; a null kind is stored as
     * given.
     */
    public ExpressionException(ErrorKind kind, String message)
    {
        super(message);
        this.kind = kind;
    }

    public ErrorKind getKind()
    {
        return kind;
    }
}
