/*
 * Builds a connection-state request for a channel. create converts the local socket address into a
 * control endpoint, and Body writes the channel, a reserved zero byte and that endpoint.
 */
package com.dalrovia.e.b.connection;

import com.dalrovia.knx.PacketWriter;
import com.dalrovia.knx.ServiceType;
import com.dalrovia.knx.frame.HostEndpoint;
import com.dalrovia.knx.frame.NetIpFrame;
import com.dalrovia.knx.frame.ServiceBody;

import java.net.InetSocketAddress;

public class ConnectionStateRequest extends NetIpFrame<ConnectionStateRequest.Body> {
	public ConnectionStateRequest(Body body) {
		super(ServiceType.CORE_CONNECTIONSTATE_REQUEST, body);
	}

	public static ConnectionStateRequest create(int channel, InetSocketAddress localAddress) {
		HostEndpoint hpai = HostEndpoint.fromSocketAddress(localAddress);
		return new ConnectionStateRequest(new Body(channel, hpai));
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
			// Two single bytes, the channel and the reserved byte, come before the endpoint, so
			// the size is 2 plus the endpoint size.
			return 2 + this.controlHpai.size();
		}

		@Override
		public void write(PacketWriter writer) {
			writer.writeByte(this.channel);
			// reserved
			writer.writeByte(0);
			this.controlHpai.write(writer);
		}

		@Override
		public String toString() {
			return "[channel:" + this.channel + ", controlHPAI:" + this.controlHpai + "]";
		}
	}
}
