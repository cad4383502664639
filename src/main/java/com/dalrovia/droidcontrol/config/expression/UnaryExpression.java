package com.dalrovia.droidcontrol.config.expression;

/**
 * This expression has a singular operand.
 * This object is immutable.
 */
public final class UnaryExpression extends Expression {

    // Public
    
    /**
     * The unary operator.
     */
    public final UnaryOperator operator;

    /**
     * The expression subject to the operator.
     */
    public final Expression operand;
    
    
    // Construction
    
    public UnaryExpression(UnaryOperator operator, Expression operand) {
        // Neither the operator nor the operand is checked for null.
        this.operator = operator;
        this.operand = operand;
    }
    
    
    // UnaryExpression
    
    public UnaryExpression
    copy() {
        // Copying also simplifies the operand, so both copy and simplify rebuild the whole
        // subtree.
        return new UnaryExpression(this.operator, this.operand.simplify());
    }
    
    
    // Expression
    
    @Override
    public final String
    toString() {
        // NOTE: This implementation does not simplify parentheses
        StringBuilder sb = new StringBuilder();
        // The output always has parentheses, for example !(x) or _(5).
        sb.append(this.operator.getSymbol());
        sb.append('(');
        sb.append(this.operand);
        sb.append(')');
        return sb.toString();
    }
    
    @Override
    public <T,E extends Exception> T 
    accept(ExpressionVisitor<T,E> visitor) throws E {
        return visitor.visitUnary(this);
    }

    @Override
    public Expression
    simplify() {
        return this.copy();
    }
}
