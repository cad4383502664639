/*
 * One-argument expression function "acos": arc cosine in radians of the argument coerced to
 * double.
 */
package com.dalrovia.droidcontrol.config.functions;

final class AcosFunction extends UnaryFunction {
    public AcosFunction() {
        super("acos");
    }

    @Override
    protected double apply(double arg) {
        return Math.acos(arg);
    }
}
