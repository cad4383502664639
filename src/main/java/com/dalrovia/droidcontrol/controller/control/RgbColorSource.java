/*
 * Bridges one opaque RGB color to three channel variables and to a hex string form. readFrom
 * evaluates the red, green and blue expressions against a Realm, scales each fraction to a 0–255
 * byte and packs them into an ARGB int with full alpha. getVariableState runs the other way,
 * splitting the current value back into per-channel fractions. parseValue and formatValue convert
 * between that int and hexadecimal text.
 */
package com.dalrovia.droidcontrol.controller.control;

import android.graphics.Color;

import com.dalrovia.droidcontrol.config.ActionList;
import com.dalrovia.droidcontrol.config.expression.EvaluationException;
import com.dalrovia.droidcontrol.config.expression.Expression;
import com.dalrovia.droidcontrol.config.expression.Value;
import com.dalrovia.droidcontrol.config.expression.VariableRef;
import com.dalrovia.droidcontrol.proto.Realm;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Adapts an RGB color value to its red, green and blue variables.
 */
public class RgbColorSource extends AbstractValueAdapter {

    /**
     * Picks the channel getVariableState reports, tested red, then green, then blue, so a ref
     * equal to more than one of them gets the first match.
     */
    private final VariableRef redVariable;
    private final VariableRef greenVariable;
    private final VariableRef blueVariable;
    /**
     * Each expression yields one channel as a fraction, evaluated by readFrom.
     */
    private final Expression redExpression;
    private final Expression greenExpression;
    private final Expression blueExpression;

    @Override
    protected Object parseValue(String string) {
        return parseHex(string);
    }

    @Override
    protected String formatValue(Object value) {
        return formatHex((Integer) value);
    }

    public RgbColorSource(VariableRef redVariable, VariableRef greenVariable, VariableRef blueVariable,
            ActionList rgbSequence, Expression redExpression, Expression greenExpression, Expression blueExpression) {
        // All three refs go into one set, so equal refs collapse to a single entry.
        super(new HashSet<>(Arrays.asList(redVariable, greenVariable, blueVariable)), rgbSequence, 0);
        this.redVariable = redVariable;
        this.greenVariable = greenVariable;
        this.blueVariable = blueVariable;
        this.redExpression = redExpression;
        this.greenExpression = greenExpression;
        this.blueExpression = blueExpression;
    }

    protected final String formatHex(Integer value) {
        // Prints the unsigned bits without leading zeros, so 255 becomes "ff" and parseHex("ff")
        // gives 255 again.
        return Integer.toHexString(value);
    }

    protected final Integer parseHex(String hexString) {
        // Parsing as long accepts eight hex digits with the top bit set: "ff0000ff" is 4278190335,
        // too big for Integer.parseInt, and the cast wraps it to -16776961, the same bits
        // formatHex prints back.
        long longValue = Long.parseLong(hexString, 16);
        return (int) longValue;
    }

    @Override
    protected Value<Integer> readFrom(Realm realm) throws EvaluationException {
        Value<Double> red = realm.readDouble(redExpression);
        Value<Double> green = realm.readDouble(greenExpression);
        Value<Double> blue = realm.readDouble(blueExpression);
        int argb = Color.argb(255, toChannelByte(red.value), toChannelByte(green.value), toChannelByte(blue.value));
        // The color counts as constant only when every channel expression is.
        boolean constant = red.constant && green.constant && blue.constant;
        return new Value<>(argb, constant);
    }

    @Override
    public Value<Double> getVariableState(VariableRef variableRef) {
        int argb = (Integer) getValue();
        Value<Double> result;
        if (variableRef.equals(redVariable)) {
            result = new Value<>(toChannelFraction(Color.red(argb)), isConfirmed());
        } else if (variableRef.equals(greenVariable)) {
            result = new Value<>(toChannelFraction(Color.green(argb)), isConfirmed());
        } else if (variableRef.equals(blueVariable)) {
            result = new Value<>(toChannelFraction(Color.blue(argb)), isConfirmed());
        } else {
            // Any ref other than the three channel variables is rejected here.
            throw new IllegalArgumentException();
        }

        return result;
    }

    /**
     * Converts from value from global [0.0 - 1.0] range to per-channel [0 - 255] range.
     *
     * @param value input
     * @return input converted to a per-channel value
     */
    private int toChannelByte(double value) {
        // Rounds, then clamps: 0.5 gives round(127.5) = 128, 1.2 gives 306 clamped to 255, and
        // -0.1 gives -26 clamped to 0.
        return (int) Math.min(Math.max(Math.round(value * 0xFF), 0x00), 0xFF);
    }

    /**
     * Converts from a color value per-channel [0 - 255] range to a value in the global [0.0 - 1.0] range.
     *
     * @param channelValue input
     * @return value converted to range [0.0 - 1.0]
     */
    private double toChannelFraction(int channelValue) {
        // Not an exact inverse: 128 gives 0.50196..., which toChannelByte turns back into 128.
        return channelValue / 255.0;
    }
}
