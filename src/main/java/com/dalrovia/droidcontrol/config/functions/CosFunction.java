/*
 * One-argument expression function "cos": cosine of the argument, taken as radians after coercion
 * to double.
 */
package com.dalrovia.droidcontrol.config.functions;

final class CosFunction extends UnaryFunction {
    public CosFunction() {
        super("cos");
    }

    @Override
    protected double apply(double arg) {
        return Math.cos(arg);
    }
}
