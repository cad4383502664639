package com.dalrovia.droidcontrol.criteria;

/**
 * How a criterion compares a value with its threshold. Stored by name in the rule JSON.
 */
public enum ComparisonOperator {
    LESS_THAN("<"),
    LESS_OR_EQUAL("<="),
    GREATER_THAN(">"),
    GREATER_OR_EQUAL(">="),
    EQUAL_TO("=="),
    NOT_EQUAL_TO("!=");

    private final String symbol;

    ComparisonOperator(String symbol) {
        this.symbol = symbol;
    }

    public String getSymbol() {
        return symbol;
    }
}
