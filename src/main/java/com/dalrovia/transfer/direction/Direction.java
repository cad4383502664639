/*
 * Sixteen directions, eight DOWN then eight UP, whose index is the declaration order.
 */
package com.dalrovia.transfer.direction;

public enum Direction {
    DOWN_0,
    DOWN_1,
    DOWN_2,
    DOWN_3,
    DOWN_4,
    DOWN_5,
    DOWN_6,
    DOWN_7,
    UP_0,
    UP_1,
    UP_2,
    UP_3,
    UP_4,
    UP_5,
    UP_6,
    UP_7;

    /**
     * Indices 0–7 give DOWN_0 to DOWN_7 and 8–15 give UP_0 to UP_7, so fromIndex(9) is UP_1; any
     * other index throws ArrayIndexOutOfBoundsException.
     */
    public static Direction fromIndex(int index) {
        return Direction.values()[index];
    }

    public int getIndex() {
        return ordinal();
    }
}
