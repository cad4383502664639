/*
 * One-argument expression function "atan": arc tangent in radians of the argument coerced to
 * double.
 */
package com.dalrovia.droidcontrol.config.functions;

final class AtanFunction extends UnaryFunction {
    public AtanFunction() {
        super("atan");
    }

    @Override
    protected double apply(double arg) {
        return Math.atan(arg);
    }
}
