package com.dalrovia.droidcontrol.config.expression;

/**
 * A node of an expression tree.
 */
public abstract class Expression {
    
    /**
     * Expression visitor invocation method.
     */
    public abstract <T,E extends Exception> T
    accept(ExpressionVisitor<T,E> visitor) throws E;

    /**
     * @return A simplified version of this expression tree.
     */
    public abstract Expression 
    simplify();
    
    /**
     * @return This expression formatted as a string.
     */
    @Override
    public abstract String
    toString();

}
