/*
 * Lists data point types, each tagged with an integer code, and marks them through DataTypeMarker.
 */
package com.dalrovia.knx;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum DataPointType implements DataTypeMarker {
	BOOLEAN(1), CONTROLLED_3(3), UNSIGNED_8(5), SIGNED_8(6), UNSIGNED_16(7), SIGNED_16(
			8), FLOAT_16(9), UNSIGNED_32(12), SIGNED_32(13), FLOAT_32(14), FIXED_STRING_14(16);
	private final int value;

	/**
	 * Filled once when the class loads, with every constant keyed by its code, so 9 maps to
	 * FLOAT_16.
	 */
	private static Map<Integer, DataPointType> codeMap = new HashMap<Integer, DataPointType>();
	static {
		for (DataPointType dp : EnumSet.allOf(DataPointType.class)) {
			codeMap.put(dp.getValue(), dp);
		}
	}

	private DataPointType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
