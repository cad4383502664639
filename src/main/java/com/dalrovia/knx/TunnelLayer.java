/*
 * Tunnel layer codes are stored as bytes, so the 0x80 of TUNNEL_BUSMONITOR becomes -128.
 */
package com.dalrovia.knx;

public enum TunnelLayer {
	TUNNEL_LINKLAYER(0x02), TUNNEL_RAW(0x04), TUNNEL_BUSMONITOR(0x80);

	private final byte value;

	private TunnelLayer(int value) {
		this.value = (byte) value;
	}

	public byte getValue() {
		return value;
	}
}
