/*
 * Maps each cEMI message code to a named constant and back. fromValue scans every constant in
 * declaration order and throws KnxException for any code not listed.
 */
package com.dalrovia.knx;

public enum CemiMessageCode {
	L_BUSMON_IND(0x2b), L_DATA_REQ(0x11), L_DATA_CON(0x2e), L_DATA_IND(
			0x29), L_RAW_REQ(0x10), L_RAW_IND(0x2d), L_RAW_CON(0x2f), L_PPOLL_DATA_REQ(
			0x13), L_PPOLL_DATA_CON(0x25), M_PROP_READ_REQ(0xfc), M_PROP_READ_CON(
			0xfb), M_PROP_WRITE_REQ(0xf6), M_PROP_WRITE_CON(0xf5), M_PROP_INFO_IND(
			0xf7), M_FUNC_PROP_COMMAND_REQ(0xf8), M_FUNC_PROP_STATE_READ_REQ(
			0xf9), M_FUNC_PROP_COMMAND_STATE_READ_CON(0xfa), M_RESET_REQ(0xf1), M_RESET_IND(
			0xf0);

	/**
	 * This is a linear search over values(): 0x29 yields L_DATA_IND, while an unlisted code such
	 * as 0x00 throws.
	 */
	public static CemiMessageCode fromValue(int v) {
		for (CemiMessageCode c : CemiMessageCode.values()) {
			if (c.value == v) {
				return c;
			}
		}
		throw new KnxException("Unknown cEMI message code: " + v);
	}

	private final int value;

	private CemiMessageCode(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
