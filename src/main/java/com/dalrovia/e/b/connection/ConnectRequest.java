/*
 * Builds the request that opens a tunnel connection. create turns the local socket address into an
 * endpoint and pairs it with a link-layer tunnel CRI. It wraps both in a Body, which the frame
 * serializes in a fixed order.
 */
package com.dalrovia.e.b.connection;

import com.dalrovia.knx.PacketWriter;
import com.dalrovia.knx.ServiceType;
import com.dalrovia.knx.TunnelLayer;
import com.dalrovia.knx.frame.ConnectionHeader;
import com.dalrovia.knx.frame.HostEndpoint;
import com.dalrovia.knx.frame.NetIpFrame;
import com.dalrovia.knx.frame.ServiceBody;
import com.dalrovia.e.b.tunnel.TunnelLinkLayerCri;

import java.net.InetSocketAddress;

public class ConnectRequest extends NetIpFrame<ConnectRequest.Body> {
	public ConnectRequest(Body body) {
		super(ServiceType.CORE_CONNECT_REQUEST, body);
	}

	/**
	 * The one endpoint object fills both the control and the data slot, so both carry the same
	 * local address.
	 */
	public static ConnectRequest create(InetSocketAddress localAddress) {
		HostEndpoint hpai = HostEndpoint.fromSocketAddress(localAddress);
		TunnelLinkLayerCri cri = new TunnelLinkLayerCri(TunnelLayer.TUNNEL_LINKLAYER);
		return new ConnectRequest(new Body(hpai, hpai, cri));
	}

	public static class Body extends ServiceBody {
		private final HostEndpoint controlHpai;
		private final HostEndpoint dataHpai;
		private final ConnectionHeader cri;

		public Body(HostEndpoint controlHpai, HostEndpoint dataHpai, ConnectionHeader cri) {
			this.controlHpai = controlHpai;
			this.dataHpai = dataHpai;
			this.cri = cri;
		}

		@Override
		public int size() {
			// The total must match what write emits: two endpoints plus the CRI, each counted by
			// its own size method.
			return this.controlHpai.size() + this.dataHpai.size() + this.cri.size();
		}

		@Override
		public void write(PacketWriter writer) {
			// The order is control endpoint, then data endpoint, then CRI; reordering changes the
			// byte layout that a receiver parses.
			this.controlHpai.write(writer);
			this.dataHpai.write(writer);
			this.cri.write(writer);
		}

		@Override
		public String toString() {
			return "[ctrlHPAI:" + this.controlHpai + ", dataHPAI:" + this.dataHpai + ", CRI:" + this.cri + "]";
		}
	}
}
