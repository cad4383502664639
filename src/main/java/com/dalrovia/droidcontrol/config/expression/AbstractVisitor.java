/*
 * Default visitor that walks a whole expression tree. Unary, binary and function-call nodes visit
 * their children from left to right, and leaf nodes do nothing. Every method throws away the child
 * results and returns null, so a subclass overrides only the node kinds it cares about and
 * inherits the traversal for the rest.
 */
package com.dalrovia.droidcontrol.config.expression;

/**
 * An abstract expression visitor which can traverse the expression tree.
 */
public abstract class AbstractVisitor<T,E extends Exception> 
    implements ExpressionVisitor<T,E> {

    @Override
    public T visitUnary(UnaryExpression unary) throws E {
        unary.operand.accept(this);
        return null;
    }

    @Override
    public T visitBinary(BinaryExpression binary) throws E {
        binary.left.accept(this);
        binary.right.accept(this);
        return null;
    }

    @Override
    public T visitFunction(FunctionCall function) throws E {
        for (Expression argument : function.arguments) {
            argument.accept(this);
        }
        return null;
    }

    @Override
    public T visitLiteral(Literal literal) {
        return null;
    }

    @Override
    public T visitVariable(VariableRef variable) {
        return null;
    }

    @Override
    public T visitConstant(Constant constant) {
        return null;
    }
}
