/*
 * Two-argument "min": the smaller of both arguments after coercion to double, or NaN if either is
 * NaN.
 */
package com.dalrovia.droidcontrol.config.functions;

final class MinFunction extends BinaryFunction {
    public MinFunction() {
        super("min");
    }

    @Override
    protected double apply(double left, double right) {
        return Math.min(left, right);
    }
}
