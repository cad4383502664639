/*
 * Pairs a Function with its argument expressions. The constructor rejects null arguments and any
 * argument count that differs from the function's arity. Evaluator.visitFunction passes the
 * argument array to Function.evaluate without evaluating it, so the function decides which
 * arguments to evaluate and in what order. simplify returns a copy whose cloned array still holds
 * the same argument nodes.
 */
package com.dalrovia.droidcontrol.config.expression;

/**
 * This expression references a runtime function.
 * This object is immutable.
 */
public final class FunctionCall extends Expression {

    // Public
    
    public final Function function;
    
    public final Expression[] arguments;
    
    
    // Construction
    
    public FunctionCall(Function function, Expression... expressions) {
        for (Expression expression : expressions) {
            if (expression == null) throw new IllegalArgumentException();
        }
        // A null function fails here with NullPointerException when getArity is called.
        if (function.getArity() != expressions.length) throw new IllegalArgumentException();
        this.function = function;
        this.arguments = expressions;
    }
    
    
    // FunctionCall
    
    public FunctionCall
    copy() {
        return new FunctionCall(this.function, this.arguments.clone());
    }
    

    // Object
    
    @Override
    public final String
    toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.function.getName());
        sb.append('(');
        boolean first = true;
        // The separator goes before every argument except the first, giving output such as max(a,
        // 2), or max() for zero arguments.
        for (Expression argument : this.arguments) {
            if (!first) sb.append(", ");
            sb.append(argument.toString());
            first = false;
        }
        sb.append(')');
        return sb.toString();
    }
    
    
    // Expression
    
    @Override
    public <T,E extends Exception> T
    accept(ExpressionVisitor<T,E> visitor) throws E {
        return visitor.visitFunction(this);
    }

    @Override
    public Expression
    simplify() {
        return this.copy();
    }
}
