/*
 * One-argument expression function "asin": arc sine in radians of the argument coerced to double.
 */
package com.dalrovia.droidcontrol.config.functions;

final class AsinFunction extends UnaryFunction {
    public AsinFunction() {
        super("asin");
    }

    @Override
    protected double apply(double arg) {
        return Math.asin(arg);
    }
}
