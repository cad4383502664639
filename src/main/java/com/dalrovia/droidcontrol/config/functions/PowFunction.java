/*
 * Two-argument "pow": left raised to the power of right, both coerced to double, e.g. pow(2, 10)
 * gives 1024.0.
 */
package com.dalrovia.droidcontrol.config.functions;

final class PowFunction extends BinaryFunction {
    public PowFunction() {
        super("pow");
    }

    @Override
    protected double apply(double left, double right) {
        return Math.pow(left, right);
    }
}
