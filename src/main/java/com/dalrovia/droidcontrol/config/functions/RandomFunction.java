/*
 * Zero-argument "random": a double in [0, 1) from Math.random, never marked constant.
 */
package com.dalrovia.droidcontrol.config.functions;

final class RandomFunction extends NullaryFunction {
    public RandomFunction() {
        super("random");
    }

    @Override
    protected double compute() {
        return Math.random();
    }
}
