/*
 * Maps host protocol codes to UDP or TCP and back, with fromValue throwing KnxException for any
 * other code, such as 0x03.
 */
package com.dalrovia.knx;

public enum HostProtocol {
	UDP(0x01), TCP(0x02);

	public static HostProtocol fromValue(int v) {
		for (HostProtocol c : HostProtocol.values()) {
			if (c.value == v) {
				return c;
			}
		}
		throw new KnxException("Unknown host protocol code: " + v);
	}

	private final int value;

	private HostProtocol(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
