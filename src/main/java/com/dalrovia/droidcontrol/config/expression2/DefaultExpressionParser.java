/*
 * Concrete postfix parser that classifies each space-separated token and forwards it to the
 * matching ExpressionParser step. Operator symbols are checked first, against the symbols that
 * BinaryOperator and UnaryOperator publish. Then upper-case names become constants, name{n} tokens
 * become n-argument function calls, lower-case names become variables, and anything left goes to
 * the literal parser. The variable resolver passed in is kept by the base class, while constant
 * and function lookup use the base class's defaults.
 */
package com.dalrovia.droidcontrol.config.expression2;

import com.dalrovia.droidcontrol.config.expression.BinaryOperator;
import com.dalrovia.droidcontrol.config.expression.UnaryOperator;

import java.util.regex.Pattern;

class DefaultExpressionParser extends ExpressionParser
{
    /**
     * Upper-case start, then upper-case letters, digits or underscores, for example "PI" or
     * "DOWN0".
     */
    static final Pattern CONSTANT_PATTERN = Pattern.compile("[A-Z][A-Z0-9_]*");
    /**
     * Optional lower-case prefix ending in a colon, then a lower-case start, for example "temp" or
     * "dev:temp".
     */
    static final Pattern VARIABLE_PATTERN = Pattern.compile("([a-z]+:)?[a-z][a-zA-Z0-9_]*");
    /**
     * A name followed by a decimal arity in braces, for example "max{2}". The braces keep these
     * tokens from ever matching VARIABLE_PATTERN.
     */
    static final Pattern FUNCTION_PATTERN = Pattern.compile("[a-z][a-zA-Z0-9_]*\\{[0-9]+\\}");

    public DefaultExpressionParser(VariableResolver variables)
    {
        super(variables);
    }

    @Override
    protected void handleToken(String token) throws ParseException
    {
        // Operator symbols are tested before the name patterns, so an operator match wins over any
        // pattern match.
        if (token.equals(BinaryOperator.LOGICAL_AND.getSymbol()))
        {
            applyAnd();
        }
        else if (token.equals(BinaryOperator.LOGICAL_OR.getSymbol()))
        {
            applyOr();
        }
        else if (token.equals(UnaryOperator.LOGICAL_NOT.getSymbol()))
        {
            applyNot();
        }
        else if (token.equals(UnaryOperator.UNARY_MINUS.getSymbol()))
        {
            applyNegate();
        }
        else if (token.equals(BinaryOperator.LESS_THAN.getSymbol()))
        {
            applyLess();
        }
        else if (token.equals(BinaryOperator.LESS_OR_EQUAL.getSymbol()))
        {
            applyLessEqual();
        }
        else if (token.equals(BinaryOperator.GREATER_THAN.getSymbol()))
        {
            applyGreater();
        }
        else if (token.equals(BinaryOperator.GREATER_OR_EQUAL.getSymbol()))
        {
            applyGreaterEqual();
        }
        else if (token.equals(BinaryOperator.EQUAL_TO.getSymbol()))
        {
            applyEqual();
        }
        else if (token.equals(BinaryOperator.NOT_EQUAL_TO.getSymbol()))
        {
            applyNotEqual();
        }
        else if (token.equals(BinaryOperator.ADD.getSymbol()))
        {
            applyAdd();
        }
        else if (token.equals(BinaryOperator.SUBTRACT.getSymbol()))
        {
            applySubtract();
        }
        else if (token.equals(BinaryOperator.MULTIPLY.getSymbol()))
        {
            applyMultiply();
        }
        else if (token.equals(BinaryOperator.DIVIDE.getSymbol()))
        {
            applyDivide();
        }
        else if (token.equals(BinaryOperator.MODULUS.getSymbol()))
        {
            applyModulus();
        }
        else if (CONSTANT_PATTERN.matcher(token).matches())
        {
            resolveConstant(token);
        }
        else if (FUNCTION_PATTERN.matcher(token).matches())
        {
            applyFunction(functionName(token), functionArity(token));
        }
        else if (VARIABLE_PATTERN.matcher(token).matches())
        {
            resolveVariable(token);
        }
        else
        {
            // Quoted strings, dollar-delimited byte arrays and all other unmatched text end here,
            // including the empty token. Text that is not a valid literal raises ParseException
            // from parseLiteral.
            pushLiteral(token);
        }
    }

    private String functionName(String token)
    {
        // For "max{2}", indexOf('{') is 3, giving "max".
        return token.substring(0, token.indexOf('{'));
    }

    private int functionArity(String token)
    {
        // For "max{2}", the digits between index 4 and the closing brace give 2. A digit run
        // beyond int range makes Integer.parseInt throw NumberFormatException rather than
        // ParseException.
        return Integer.parseInt(token.substring(token.indexOf('{') + 1, token.length() - 1));
    }
}
