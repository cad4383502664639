/*
 * Routing indication whose body is the cEMI message itself, with no channel or sequence header.
 * create wraps an outgoing L_Data frame, and parse hands the whole body to CemiMessage.read.
 */
package com.dalrovia.e.b.routing;

import com.dalrovia.knx.PacketReader;
import com.dalrovia.knx.ServiceType;
import com.dalrovia.knx.frame.CemiMessage;
import com.dalrovia.knx.frame.LDataFrame;
import com.dalrovia.knx.frame.NetIpFrame;

public class RoutingIndication extends NetIpFrame<CemiMessage<?>> {
	public RoutingIndication(CemiMessage<?> body) {
		super(ServiceType.ROUTING_INDICATION, body);
	}

	public CemiMessage<?> getIndication() {
		return this.body;
	}

	public static RoutingIndication create(LDataFrame frame) {
		return new RoutingIndication(frame);
	}

	/**
	 * dataLength is not used; the cEMI reader decides how many bytes to consume.
	 */
	public static RoutingIndication parse(PacketReader reader, int dataLength) {
		CemiMessage<?> cemi = CemiMessage.read(reader);
		return new RoutingIndication(cemi);
	}
}
