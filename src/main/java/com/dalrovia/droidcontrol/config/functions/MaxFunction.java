/*
 * Two-argument "max": the larger of both arguments after coercion to double, or NaN if either is
 * NaN.
 */
package com.dalrovia.droidcontrol.config.functions;

final class MaxFunction extends BinaryFunction {
    public MaxFunction() {
        super("max");
    }

    @Override
    protected double apply(double left, double right) {
        return Math.max(left, right);
    }
}
