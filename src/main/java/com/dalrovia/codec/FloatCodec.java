package com.dalrovia.codec;

public class FloatCodec {
    /**
     * decode(127, 254) gives 0.01 * 2046 * 2^15 = 670433.28, and decode(248, 0) gives 0.01 * -2048
     * * 2^15 = -671088.64.
     */
    public static final float maxValue = decode(127, 254);
    public static final float minValue = decode(248, 0);

    /**
     * Decodes a 2-octet float: sign bit, 4-bit exponent and 11-bit mantissa in units of 0.01.
     */
    public static Float decode(int msb, int lsb) {
        // The pattern 0x7FFF is reserved for NaN, so it is checked before any bit decoding.
        if ((msb == 127) && (lsb == 255)) {
            return Float.NaN;
        }
        // Example: msb 0x0C, lsb 0x1A gives mantissa 1050 and exponent 1, so 0.01 * 1050 * 2 =
        // 21.0.
        int m = ((msb & 7) << 8) | lsb;
        boolean s = ((msb & 0x80) != 0);
        if (s) {
            // Two's-complement sign extension puts negative mantissas in -2048 to -1.
            m |= 0xFFFFf800; // extend sign
        }
        return 0.01f * m * (1 << ((msb >>> 3) & 0x0F));
    }

    /**
     * Encode a value to 2 octets using the 2-octet float encoding.<br/>
     *
     * @param x
     *            the value to encode
     * @return the encoding of the value in 2 octets
     */
    public static int encode(double x) {
        int e = 0;
        int s = 0;
        float m;
        // Values at or beyond the decodable limits are clamped to the limit encodings before
        // scaling.
        float val = (float) (100.0 * x);
        if (Double.isNaN(x)) {
            return 0x7FFF;
        } else if (x >= maxValue) {
            return 0x7FFE;
        } else if (x <= minValue) {
            return 0xF800;
        }
        if (val >= 0) {
            m = val;
            // Halving moves the mantissa into the 11-bit range and raises the exponent each time;
            // stopping below 2047.5 keeps rounding from reaching 2048.
            while (m >= 2047.5f) {
                m /= 2.0f;
                ++e;
            }
            if (e > 15) {
                throw new IllegalStateException("e>15 for " + x + " (0x" + Long.toHexString(Double.doubleToLongBits(x)) + ")");
            }
            // Example: 21.0 scales to 2100, halves once to 1050 with exponent 1, and encodes as
            // 0x0C1A.
            m = Math.round(m);
            s = 0;
        } else {
            m = val;
            while (m < -2048.5f) {
                m /= 2.0f;
                ++e;
            }
            if (e > 15) {
                throw new IllegalStateException("e>15 for " + x + " (0x" + Long.toHexString(Double.doubleToLongBits(x)) + ")");
            }
            // Only the low 11 bits are kept; the sign goes into bit 15 separately.
            m = Math.round(m) & 0x7FF;
            s = 0x8000;
        }
        return s | (e << 11) | (int) m;
    }
}
