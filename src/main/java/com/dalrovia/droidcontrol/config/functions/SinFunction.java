/*
 * One-argument expression function "sin": sine of the argument, taken as radians after coercion to
 * double.
 */
package com.dalrovia.droidcontrol.config.functions;

final class SinFunction extends UnaryFunction {
    public SinFunction() {
        super("sin");
    }

    @Override
    protected double apply(double arg) {
        return Math.sin(arg);
    }
}
