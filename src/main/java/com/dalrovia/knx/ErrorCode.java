/*
 * Names error status codes and converts between constant and int.
 */
package com.dalrovia.knx;

public enum ErrorCode {
	E_NO_ERROR(0x00), E_HOST_PROTOCOL_TYPE(0x01), E_VERSION_NOT_SUPPORTED(
			0x02), E_SEQUENCE_NUMBER(0x04), E_CONNECTION_TYPE(0x22), E_CONNECTION_OPTION(
			0x23), E_NO_MORE_CONNECTIONS(0x24), E_CONNECTION_ID(0x21), E_DATA_CONNECTION(
			0x26), E_KNX_CONNECTION(0x27), E_TUNNELING_LAYER(0x29);

	/**
	 * Scans every constant for a matching code: 0x00 gives E_NO_ERROR, and an unlisted code such
	 * as 0x03 throws KnxException.
	 */
	public static ErrorCode fromValue(int v) {
		for (ErrorCode c : ErrorCode.values()) {
			if (c.value == v) {
				return c;
			}
		}
		throw new KnxException("Unknown error code: " + v);
	}

	private final int value;

	private ErrorCode(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
