package com.dalrovia.droidcontrol.config.expression;

/**
 * A binary expression has an operator and left- and right-hand side operands.
 * This object is immutable.
 */
public final class BinaryExpression extends Expression {

    // Public
    
    public final BinaryOperator operator;
    
    public final Expression left;
    
    public final Expression right;
    
    
    // Construction
    
    public BinaryExpression(BinaryOperator operator, Expression left, Expression right) {
        this.operator = operator;
        this.left = left;
        this.right = right;
    }
    
    
    // Expression
    
    @Override
    public <T,E extends Exception> T
    accept(ExpressionVisitor<T,E> visitor) throws E {
        return visitor.visitBinary(this);
    }

    @Override
    public final String
    toString() {
        // Always parenthesized, so nesting is unambiguous without precedence rules, for example
        // ((1 + 2) * 3).
        StringBuilder sb = new StringBuilder();
        sb.append('(');
        sb.append(left);
        sb.append(' ');
        sb.append(operator.getSymbol());
        sb.append(' ');
        sb.append(right);
        sb.append(')');
        return sb.toString();
    }

    @Override
    public Expression
    simplify() {
        return this.withSimplifiedOperands();
    }
    
    
    // BinaryExpression
    
    /**
     * @return A copy of this expression with the operands (recursively) 
     * simplified.
     */
    public BinaryExpression
    withSimplifiedOperands() {
        // Left is simplified before right; both results go into a fresh node, and this node stays
        // unmodified.
        Expression a = this.left.simplify();
        Expression b = this.right.simplify();
        return new BinaryExpression(this.operator, a, b);
    }
}
