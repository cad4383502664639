/*
 * One callback for each concrete node kind, called from that node's accept method. T is the result
 * type and E is the checked exception a visitor may throw.
 */
package com.dalrovia.droidcontrol.config.expression;

/**
 * An interface which visits all of the expression types.
 */
public interface ExpressionVisitor<T,E extends Exception> {

    public T visitUnary(UnaryExpression unary) throws E;
 
    public T visitBinary(BinaryExpression binary) throws E;
 
    public T visitFunction(FunctionCall function) throws E;
 
    public T visitLiteral(Literal literal) throws E;
 
    public T visitVariable(VariableRef variable) throws E;
 
    public T visitConstant(Constant constant) throws E;
}
