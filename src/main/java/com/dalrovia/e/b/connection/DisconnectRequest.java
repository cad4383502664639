/*
 * Disconnect request carrying a channel and a control endpoint. create builds one from the local
 * socket address and parse decodes a received one, and both produce the same Body. That Body
 * writes the channel, a zero reserved byte and the endpoint.
 */
package com.dalrovia.e.b.connection;

import com.dalrovia.knx.PacketReader;
import com.dalrovia.knx.PacketWriter;
import com.dalrovia.knx.ServiceType;
import com.dalrovia.knx.frame.HostEndpoint;
import com.dalrovia.knx.frame.NetIpFrame;
import com.dalrovia.knx.frame.ServiceBody;

import java.net.InetSocketAddress;

public class DisconnectRequest extends NetIpFrame<DisconnectRequest.Body> {
	public DisconnectRequest(Body body) {
		super(ServiceType.CORE_DISCONNECT_REQUEST, body);
	}

	public static DisconnectRequest create(int channel, InetSocketAddress localAddress) {
		HostEndpoint hpai = HostEndpoint.fromSocketAddress(localAddress);
		return new DisconnectRequest(new Body(channel, hpai));
	}

	/**
	 * dataLength is not used. The layout is channel, one reserved byte and the endpoint, read in
	 * that order.
	 */
	public static DisconnectRequest parse(PacketReader reader, int dataLength) {
		int channel = reader.readByte();
		// reserved
		reader.readByte();
		HostEndpoint hpai = HostEndpoint.read(reader);
		return new DisconnectRequest(new Body(channel, hpai));
	}

	public static class Body extends ServiceBody {
		private final int channel;
		private final HostEndpoint controlHpai;

		public Body(int channel, HostEndpoint controlHpai) {
			this.channel = channel;
			this.controlHpai = controlHpai;
		}

		@Override
		public int size() {
			return 2 + this.controlHpai.size();
		}

		@Override
		public void write(PacketWriter writer) {
			writer.writeByte(this.channel);
			// The zero fills the reserved byte that parse skips, so a written request parses back
			// to the same channel and endpoint.
			writer.writeByte(0);
			this.controlHpai.write(writer);
		}

		@Override
		public String toString() {
			return "[channel:" + this.channel + ", controlHPAI:" + this.controlHpai + "]";
		}
	}
}
