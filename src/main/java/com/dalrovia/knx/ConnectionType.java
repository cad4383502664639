/*
 * Names the connection type codes and converts between constant and int, with fromValue throwing
 * KnxException on an unlisted code such as 5.
 */
package com.dalrovia.knx;

public enum ConnectionType {
	DEVICE_MGMT_CONNECTION(3), TUNNEL_CONNECTION(4), REMLOG_CONNECTION(6), REMCONF_CONNECTION(
			7), OBJSVR_CONNECTION(8);

	public static ConnectionType fromValue(int v) {
		for (ConnectionType c : ConnectionType.values()) {
			if (c.value == v) {
				return c;
			}
		}
		throw new KnxException("Unknown connection type: " + v);
	}

	private final int value;

	private ConnectionType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
