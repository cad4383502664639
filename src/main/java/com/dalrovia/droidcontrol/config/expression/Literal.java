/*
 * Holds a parsed value together with its source text. parse chooses the kind from the first
 * character: a double quote gives a string, a dollar sign gives a byte array, and anything else is
 * read as a number. toString returns the source text, so formatting a tree reproduces literals
 * exactly as they were written.
 */
package com.dalrovia.droidcontrol.config.expression;

import com.dalrovia.util.OperationException;
import com.dalrovia.util.StringQuoting;

/**
 * A string, byte array, or a numerical or Boolean value.
 * This object is immutable.
 */
public class Literal extends Expression {

    // Public
    
    /**
     * The parsed value.
     */
    public final Object value;
    
    /**
     * The quoted literal source text.
     */
    public final String source;
    
    
    // Static
    
    public static Literal 
    parse(String text) {
        if (text == null || text.isEmpty()) throw new IllegalArgumentException();
        // Only the first character is inspected here; a malformed body is reported by
        // StringQuoting through OperationException.
        if (text.charAt(0) == '"') return Literal.parseString(text);
        if (text.charAt(0) == '$') return Literal.parseBytes(text);
        return Literal.parseNumber(text);
    }

    private static Literal
    parseString(String text) {
        try {
            String string = StringQuoting.unquote(text);
            return new Literal(string, text);
        }
        catch (OperationException cause) {
            // The OperationException is rethrown unchecked, with the original kept as its cause.
            throw new IllegalArgumentException("Invalid string literal: " + text, cause);
        }
    }

    private static Literal
    parseBytes(String text) {
        try {
            byte[] bytes = StringQuoting.parseByteArray(text);
            return new Literal(bytes, text);
        }
        catch (OperationException cause) {
            throw new IllegalArgumentException("Invalid byte array literal: " + text, cause);
        }
    }

    private static Literal
    parseNumber(String text) {
        try {
            // The narrowest type is tried first. "42" becomes an Integer, "3000000000" overflows
            // int and becomes a Long, and "1.5" fails both and becomes a Double. Evaluator widens
            // all of these to double for arithmetic.
            int i = Integer.parseInt(text);
            return new Literal(i, text);
        }
        catch (NumberFormatException cause) {
            // Not an int; try a long
        }
        try {
            long ln = Long.parseLong(text);
            return new Literal(ln, text);
        }
        catch (NumberFormatException cause) {
            // Not a long; try a double
        }
        try {
            double d = Double.parseDouble(text);
            return new Literal(d, text);
        }
        catch (NumberFormatException cause) {
            // Only a failure of all three parsers reaches this point, so the error reflects text
            // that is not a number in any of the three forms.
            throw new IllegalArgumentException("Invalid number literal: " + text, cause);
        }
    }

    
    // Construction
    
    public Literal(Object value, String source) {
        // The source text is required because toString returns it verbatim.
        if (source == null || source.isEmpty()) throw new IllegalArgumentException();
        this.value = value;
        this.source = source;
    }
    
    
    // Literal
    
    public Literal
    copy() {
        return new Literal(this.value, this.source);
    }

    
    // Object
    
    @Override
    public String
    toString() {
        // This prints the literal as written, with its quotes or byte syntax.
        return this.source;
    }

    
    // Expression
    
    @Override
    public <T,E extends Exception> T
    accept(ExpressionVisitor<T,E> visitor) throws E {
        return visitor.visitLiteral(this);
    }

    @Override
    public Expression
    simplify() {
        return this.copy();
    }

}
