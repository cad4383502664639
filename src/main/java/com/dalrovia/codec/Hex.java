package com.dalrovia.codec;

/**
 * Hex text of byte arrays, for log lines and exception messages.
 */
public final class Hex {

    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    private Hex() {
    }

    /**
     * Two digits per byte, bytes separated by a space.
     */
    public static String format(byte... bytes) {
        return format(bytes, 0, bytes.length);
    }

    /**
     * Two digits per byte from index from (inclusive) to to (exclusive), separated by a space.
     */
    public static String format(byte[] bytes, int from, int to) {
        StringBuilder s = new StringBuilder();
        for (int i = from; i < to; i++) {
            if (i > from) {
                s.append(' ');
            }
            appendByte(s, bytes[i]);
        }
        return s.toString();
    }

    /**
     * Two digits per byte for length bytes from offset, with no separator.
     */
    public static String toHexString(byte[] bytes, int offset, int length) {
        StringBuilder s = new StringBuilder();
        for (int i = offset; i < offset + length; i++) {
            appendByte(s, bytes[i]);
        }
        return s.toString();
    }

    private static void appendByte(StringBuilder s, byte b) {
        s.append(DIGITS[(b >> 4) & 0xF]).append(DIGITS[b & 0xF]);
    }
}
