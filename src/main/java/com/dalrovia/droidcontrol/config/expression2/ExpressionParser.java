/*
 * Reads expressions written in postfix order, with tokens separated by single spaces, into an
 * Expression tree. parse walks the input, and nextToken cuts out one token: a quoted string, a
 * dollar-delimited byte array, or text up to the next space. The subclass's handleToken then
 * decides which protected step to run. All steps share one stack: operands and resolved names are
 * pushed, while operators and functions pop their operands and push the combined node. A
 * well-formed input leaves exactly one node, which parse returns.
 */
package com.dalrovia.droidcontrol.config.expression2;

import com.dalrovia.droidcontrol.config.expression.BinaryExpression;
import com.dalrovia.droidcontrol.config.expression.BinaryOperator;
import com.dalrovia.droidcontrol.config.expression.Constant;
import com.dalrovia.droidcontrol.config.expression.Expression;
import com.dalrovia.droidcontrol.config.expression.Function;
import com.dalrovia.droidcontrol.config.expression.FunctionCall;
import com.dalrovia.droidcontrol.config.expression.Literal;
import com.dalrovia.droidcontrol.config.expression.UnaryExpression;
import com.dalrovia.droidcontrol.config.expression.UnaryOperator;
import com.dalrovia.droidcontrol.config.expression.VariableRef;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class ExpressionParser
{
    /**
     * A double-quoted run in which a backslash escapes the next character, so a quote or a space
     * can appear inside the string.
     */
    static final Pattern STRING_PATTERN = Pattern.compile("\\\"(\\\\.|[^\\\\\\\"])*\\\"");
    /**
     * Dollar signs around letters, digits and whitespace. Because whitespace is allowed inside,
     * this needs its own case rather than a split at spaces.
     */
    static final Pattern BYTE_ARRAY_PATTERN = Pattern.compile("[$][0-9A-Za-z \\r\\n\\t]*[$]");

    /**
     * Per-call state: parse sets input and clears the stack, so one instance must not run two
     * parses at once.
     */
    private String input;
    protected final ArrayList<Expression> stack = new ArrayList<>();

    private ConstantResolver constants = ConstantResolver.DEFAULT;
    private FunctionResolver functions = FunctionResolver.DEFAULT;
    private final VariableResolver variables;

    protected ExpressionParser(VariableResolver variables)
    {
        this.variables = variables;
    }

    /**
     * Trace of "1 2 +": tokens at positions 0, 2 and 4 push 1, push 2, then combine them, and pos
     * reaches 6, past the end at 5. Input "1 2" leaves two nodes and empty input leaves none; both
     * fail the size check. A null input throws NullPointerException at length().
     */
    public final Expression parse(String input) throws ParseException
    {
        this.input = input;
        this.stack.clear();

        int pos = 0, end = input.length();

        while (pos < end)
        {
            String token = nextToken(pos);
            handleToken(token);
            // The +1 steps over exactly one separator. Two spaces in a row, or a leading space,
            // produce an empty token that is passed to handleToken like any other.
            pos += token.length() + 1;
        }

        if (stack.size() != 1)
        {
            throw new ParseException("stack size: " + stack.size());
        }

        return pop();
    }

    private String nextToken(int pos) throws CharacterPositionException
    {
        char chr = input.charAt(pos);

        if (chr == '"')
        {
            // find(pos) searches from pos onward, so a match that starts later means the quote at
            // pos never closes. After a quoted token, parse skips the next character as if it were
            // the separator.
            Matcher m = STRING_PATTERN.matcher(input);

            if (!m.find(pos) || m.start() != pos)
            {
                throw new CharacterPositionException(pos, "Unterminated string");
            }

            return m.group();
        }
        else if (chr == '$')
        {
            Matcher m = BYTE_ARRAY_PATTERN.matcher(input);

            if (!m.find(pos) || m.start() != pos)
            {
                throw new CharacterPositionException(pos, "Unterminated byte array");
            }

            return m.group();
        }
        else
        {
            // Without a later space, the token runs to the end of the input.
            int idx = input.indexOf(' ', pos);

            return idx == -1
                ? input.substring(pos)
                : input.substring(pos, idx);
        }
    }

    /**
     * Subclasses map each token to one of the protected steps below. parse itself only clears the
     * stack at the start and pops the final result.
     */
    protected abstract void handleToken(String token) throws ParseException;

    //----------------------------------------------------------------------------------------------
    // Implementations only
    //----------------------------------------------------------------------------------------------

    protected void applyAnd() throws ParseException
    {
        // The right operand is on top, so it is popped first: "a b -" builds SUBTRACT(a, b). Every
        // binary step below follows this order, and too few operands make pop throw.
        Expression right = pop();
        Expression left = pop();

        push(new BinaryExpression(BinaryOperator.LOGICAL_AND, left, right));
    }

    protected void applyOr() throws ParseException
    {
        Expression right = pop();
        Expression left = pop();

        push(new BinaryExpression(BinaryOperator.LOGICAL_OR, left, right));
    }

    protected void applyNot() throws ParseException
    {
        Expression expression = pop();

        push(new UnaryExpression(UnaryOperator.LOGICAL_NOT, expression));
    }

    protected void applyNegate() throws ParseException
    {
        Expression expression = pop();

        push(new UnaryExpression(UnaryOperator.UNARY_MINUS, expression));
    }

    protected void applyLess() throws ParseException
    {
        Expression right = pop();
        Expression left = pop();

        push(new BinaryExpression(BinaryOperator.LESS_THAN, left, right));
    }

    protected void applyLessEqual() throws ParseException
    {
        Expression right = pop();
        Expression left = pop();

        push(new BinaryExpression(BinaryOperator.LESS_OR_EQUAL, left, right));
    }

    protected void applyGreater() throws ParseException
    {
        Expression right = pop();
        Expression left = pop();

        push(new BinaryExpression(BinaryOperator.GREATER_THAN, left, right));
    }

    protected void applyGreaterEqual() throws ParseException
    {
        Expression right = pop();
        Expression left = pop();

        push(new BinaryExpression(BinaryOperator.GREATER_OR_EQUAL, left, right));
    }

    protected void applyEqual() throws ParseException
    {
        Expression right = pop();
        Expression left = pop();

        push(new BinaryExpression(BinaryOperator.EQUAL_TO, left, right));
    }

    protected void applyNotEqual() throws ParseException
    {
        Expression right = pop();
        Expression left = pop();

        push(new BinaryExpression(BinaryOperator.NOT_EQUAL_TO, left, right));
    }

    protected void applyAdd() throws ParseException
    {
        Expression right = pop();
        Expression left = pop();

        push(new BinaryExpression(BinaryOperator.ADD, left, right));
    }

    protected void applySubtract() throws ParseException
    {
        Expression right = pop();
        Expression left = pop();

        push(new BinaryExpression(BinaryOperator.SUBTRACT, left, right));
    }

    protected void applyMultiply() throws ParseException
    {
        Expression right = pop();
        Expression left = pop();

        push(new BinaryExpression(BinaryOperator.MULTIPLY, left, right));
    }

    protected void applyDivide() throws ParseException
    {
        Expression right = pop();
        Expression left = pop();

        push(new BinaryExpression(BinaryOperator.DIVIDE, left, right));
    }

    protected void applyModulus() throws ParseException
    {
        Expression right = pop();
        Expression left = pop();

        push(new BinaryExpression(BinaryOperator.MODULUS, left, right));
    }

    protected void resolveVariable(String name) throws ParseException
    {
        // A null from the resolver means an unknown name and becomes a ParseException. The
        // resolver comes from the constructor and is not null-checked.
        VariableRef v = variables.resolve(name);

        if (v == null)
        {
            throw new ParseException("No such variable: " + name);
        }

        push(v);
    }

    protected void resolveConstant(String name) throws ParseException
    {
        Constant c = constants.resolve(name);

        if (c == null)
        {
            throw new ParseException("No such constant: " + name);
        }

        push(c);
    }

    protected void applyFunction(String name, int arity) throws ParseException
    {
        // The function is resolved before anything is popped, so an unknown name or arity fails
        // without changing the stack.
        Function function = functions.resolve(name, arity);

        if (function == null)
        {
            throw new ParseException("No such function: " + name + "{" + arity + "}");
        }

        Expression[] arguments = new Expression[arity];

        // Filling from the last slot down keeps source order: "1 2 max{2}" puts 1 in arguments[0]
        // and 2 in arguments[1]. Arity 0 pops nothing.
        for (int i = arity - 1; i >= 0; --i)
        {
            arguments[i] = pop();
        }

        push(new FunctionCall(function, arguments));
    }

    protected void pushLiteral(String constant) throws ParseException
    {
        push(parseLiteral(constant));
    }

    protected Literal parseLiteral(String constant) throws ParseException
    {
        try
        {
            // Literal.parse's IllegalArgumentException becomes a ParseException that keeps the
            // cause.
            return Literal.parse(constant);
        }
        catch (IllegalArgumentException ex)
        {
            throw new ParseException("Invalid literal: " + constant, ex);
        }
    }

    protected void push(Expression expression)
    {
        stack.add(expression);
    }

    protected Expression pop() throws ParseException
    {
        // An operator with too few operands, such as a lone "+", fails here with a ParseException
        // instead of an index error.
        if (stack.isEmpty())
        {
            throw new ParseException("stack is empty");
        }

        // The top of the stack is the end of the list, so neither push nor pop shifts elements.
        return stack.remove(stack.size() - 1);
    }
}
