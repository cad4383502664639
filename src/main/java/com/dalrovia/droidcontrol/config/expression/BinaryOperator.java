/*
 * Binary operators, each paired with the symbol that BinaryExpression.toString prints and a
 * precedence level. A smaller number binds tighter: multiplicative operators are at 1, additive at
 * 2, comparisons at 3, equality at 4, && at 5 and || at 6.
 */
package com.dalrovia.droidcontrol.config.expression;

/**
 * Binary operators with their precedence.
 */
public enum BinaryOperator {
    MULTIPLY("*", 1),
    DIVIDE("/", 1), 
    MODULUS("%", 1), 
    ADD("+", 2),
    SUBTRACT("-", 2), 
    LESS_THAN("<", 3), 
    LESS_OR_EQUAL("<=", 3), 
    GREATER_THAN(">", 3), 
    GREATER_OR_EQUAL(">=", 3),
    EQUAL_TO("==", 4), 
    NOT_EQUAL_TO("!=", 4), 
    LOGICAL_AND("&&", 5), 
    LOGICAL_OR("||", 6);
    
    private final String symbol;
    private final int precedence;
    
    /**
     * Utility constructor.
     */
    private BinaryOperator(String symbol, int precedence) {
        this.symbol = symbol;
        this.precedence = precedence;
    }
    
    public String
    getSymbol() {
        return this.symbol;
    }
}
