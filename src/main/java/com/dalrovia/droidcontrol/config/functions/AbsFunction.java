/*
 * One-argument expression function "abs": returns the absolute value of the argument after
 * coercion to double.
 */
package com.dalrovia.droidcontrol.config.functions;

final class AbsFunction extends UnaryFunction {
    public AbsFunction() {
        super("abs");
    }

    @Override
    protected double apply(double arg) {
        return Math.abs(arg);
    }
}
