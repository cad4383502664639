/*
 * Unary operators paired with the symbol that UnaryExpression.toString prints before the
 * parenthesised operand.
 */
package com.dalrovia.droidcontrol.config.expression;

/**
 * Unary operators.
 */
public enum UnaryOperator {
    LOGICAL_NOT("!"),
    UNARY_MINUS("_");
    
    private final String symbol;
    
    private UnaryOperator(String symbol) {
        this.symbol = symbol;
    }
    
    public String
    getSymbol() {
        return this.symbol;
    }
}
