/*
 * One-argument expression function "tan": tangent of the argument, taken as radians after coercion
 * to double.
 */
package com.dalrovia.droidcontrol.config.functions;

final class TanFunction extends UnaryFunction {
    public TanFunction() {
        super("tan");
    }

    @Override
    protected double apply(double arg) {
        return Math.tan(arg);
    }
}
