/*
 * Four-byte CRI that asks for a tunnel connection on a given layer. It is written as length 4,
 * connection type, layer value and a zero byte.
 */
package com.dalrovia.e.b.tunnel;

import com.dalrovia.knx.ConnectionType;
import com.dalrovia.knx.PacketWriter;
import com.dalrovia.knx.TunnelLayer;
import com.dalrovia.knx.frame.ConnectionHeader;

public class TunnelLinkLayerCri extends ConnectionHeader {
	private final TunnelLayer layer;

	public TunnelLinkLayerCri(TunnelLayer linkLayer) {
		super(ConnectionType.TUNNEL_CONNECTION);
		this.layer = linkLayer;
	}

	@Override
	public int size() {
		return 1 + 1 + 1 + 1;
	}

	@Override
	public void write(PacketWriter writer) {
		writer.writeByte(4);
		writer.writeByte(this.connectionType.getValue());
		writer.writeByte(this.layer.getValue());
		// The trailing zero pads the structure to the four bytes that size reports and that the
		// first byte declares.
		writer.writeByte(0);
	}

	@Override
	public String toString() {
		return "[type:" + this.connectionType + ", layer:" + this.layer + "]";
	}
}
