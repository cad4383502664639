/*
 * Turns an Expression tree back into the space-separated postfix text that ExpressionParser reads.
 * print resets a shared buffer and lets the tree accept this visitor. Leaves write their name or
 * source text. Each operator or function call writes its symbol only after the superclass visit
 * returns, so operands come before what combines them. Because the buffer is an instance field,
 * one printer must not print two trees at once.
 */
package com.dalrovia.droidcontrol.config.expression2;

import com.dalrovia.droidcontrol.config.expression.AbstractVisitor;
import com.dalrovia.droidcontrol.config.expression.BinaryExpression;
import com.dalrovia.droidcontrol.config.expression.Constant;
import com.dalrovia.droidcontrol.config.expression.Expression;
import com.dalrovia.droidcontrol.config.expression.FunctionCall;
import com.dalrovia.droidcontrol.config.expression.Literal;
import com.dalrovia.droidcontrol.config.expression.UnaryExpression;
import com.dalrovia.droidcontrol.config.expression.VariableRef;

class ExpressionPrinter extends AbstractVisitor<Void, RuntimeException>
{
    private final StringBuilder buffer = new StringBuilder();

    public String print(Expression expr)
    {
        if (expr == null)
        {
            // A null tree prints as the NIL constant's name, "NIL".
            return print(Constants.NIL);
        }
        else
        {
            this.buffer.setLength(0);

            expr.accept(this);

            return this.buffer.toString();
        }
    }

    @Override
    public Void visitUnary(UnaryExpression expr)
    {
        super.visitUnary(expr);

        append(expr.operator.getSymbol());

        return null;
    }

    @Override
    public Void visitBinary(BinaryExpression expr)
    {
        super.visitBinary(expr);

        append(expr.operator.getSymbol());

        return null;
    }

    @Override
    public Void visitFunction(FunctionCall expr)
    {
        super.visitFunction(expr);

        // Written as name{arity}, for example "max{2}", the same form FUNCTION_PATTERN accepts.
        append(expr.function.getName() + "{" + expr.function.getArity() + "}");

        return null;
    }

    @Override
    public Void visitLiteral(Literal expr)
    {
        // The literal's source text is written unchanged rather than rebuilt from its value.
        append(expr.source);

        return null;
    }

    @Override
    public Void visitConstant(Constant expr)
    {
        append(expr.name);

        return null;
    }

    @Override
    public Void visitVariable(VariableRef expr)
    {
        append(expr.getQualifiedName());

        return null;
    }

    protected void append(String text)
    {
        // A space goes only between tokens, never first, matching the single-space separation
        // parse expects.
        if (this.buffer.length() > 0)
        {
            this.buffer.append(' ');
        }

        this.buffer.append(text);
    }
}
