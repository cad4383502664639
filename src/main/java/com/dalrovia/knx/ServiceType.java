/*
 * Maps two-byte service type identifiers to named constants and back, grouped by high byte: 0x02
 * core, 0x03 device configuration, 0x04 tunneling, 0x05 routing.
 */
package com.dalrovia.knx;

public enum ServiceType {
	CORE_SEARCH_REQUEST(0x0201),
	CORE_SEARCH_RESPONSE(0x0202),
	CORE_DESCRIPTION_REQUEST(0x0203),
	CORE_DESCRIPTION_RESPONSE(0x0204),
	CORE_CONNECT_REQUEST(0x0205),
	CORE_CONNECT_RESPONSE(0x0206),
	CORE_CONNECTIONSTATE_REQUEST(0x0207),
	CORE_CONNECTIONSTATE_RESPONSE(0x0208),
	CORE_DISCONNECT_REQUEST(0x0209),
	CORE_DISCONNECT_RESPONSE(0x020a),
	DEVICE_CONFIGURATION_REQUEST(0x0310),
	DEVICE_CONFIGURATION_ACK(0x0311),
	TUNNELING_REQUEST(0x0420),
	TUNNELING_ACK(0x0421),
	ROUTING_INDICATION(0x0530),
	ROUTING_LOST_MESSAGE(0x0531);

	/**
	 * Scans all constants, so a value read with PacketReader.readShort such as 0x0420 resolves to
	 * TUNNELING_REQUEST. An unlisted value throws KnxException.
	 */
	public static ServiceType fromValue(int v) {
		for (ServiceType t : ServiceType.values()) {
			if (t.value == v) {
				return t;
			}
		}
		throw new KnxException("Unknown service type: " + v);
	}

	private final int value;

	private ServiceType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
