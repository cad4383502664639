/*
 * Tunnel-connection CRI holding an individual address, written as a length byte, the connection
 * type and then the address.
 */
package com.dalrovia.e.b.tunnel;

import com.dalrovia.knx.ConnectionType;
import com.dalrovia.knx.IndividualAddress;
import com.dalrovia.knx.PacketReader;
import com.dalrovia.knx.PacketWriter;
import com.dalrovia.knx.frame.ConnectionRequestInfo;

public class TunnelConnectionCri extends ConnectionRequestInfo {
	private final IndividualAddress address;

	/**
	 * Only the address is read here, so the reader must already be past the length and type bytes.
	 */
	public static TunnelConnectionCri parse(PacketReader reader) {
		IndividualAddress address = IndividualAddress.read(reader);
		return new TunnelConnectionCri(address);
	}

	public TunnelConnectionCri(IndividualAddress address) {
		super(ConnectionType.TUNNEL_CONNECTION);
		this.address = address;
	}

	public IndividualAddress getAddress() {
		return address;
	}

	@Override
	public int size() {
		// Length byte, type byte and a two-byte address add up to 4, which equals the length byte
		// that write emits first.
		return 1 + 1 + 2;
	}

	@Override
	public void write(PacketWriter writer) {
		writer.writeByte(4);
		writer.writeByte(this.connectionType.getValue());
		this.address.write(writer);
	}

	@Override
	public String toString() {
		return "[type:" + this.connectionType + ", address:" + this.address + "]";
	}
}
