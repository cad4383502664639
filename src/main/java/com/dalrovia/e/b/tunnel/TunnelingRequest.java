/*
 * Tunneling request carrying a cEMI message over a channel. create wraps an outgoing L_Data frame
 * with a channel and sequence, and parse decodes a received one. Body writes a four-byte
 * connection header followed by the cEMI bytes. TunnelingAck.create reads the channel and sequence
 * through the getters.
 */
package com.dalrovia.e.b.tunnel;

import com.dalrovia.knx.KnxException;
import com.dalrovia.knx.PacketReader;
import com.dalrovia.knx.PacketWriter;
import com.dalrovia.knx.ServiceType;
import com.dalrovia.knx.frame.CemiMessage;
import com.dalrovia.knx.frame.LDataFrame;
import com.dalrovia.knx.frame.NetIpFrame;
import com.dalrovia.knx.frame.ServiceBody;

public class TunnelingRequest extends NetIpFrame<TunnelingRequest.Body> {
	public TunnelingRequest(Body body) {
		super(ServiceType.TUNNELING_REQUEST, body);
	}

	public static TunnelingRequest create(int channel, int seq, LDataFrame frame) {
		return new TunnelingRequest(new Body(channel, seq, frame));
	}

	/**
	 * A first byte other than 4 throws KnxException. dataLength is not used, and the cEMI reader
	 * decides how far to read.
	 */
	public static TunnelingRequest parse(PacketReader reader, int dataLength) {
		// connection header length
		if (reader.readByte() != 4)
			throw new KnxException("Unexpected connection header length");

		int channel = reader.readByte();
		int seq = reader.readByte();
		// The fourth header byte is read and discarded; write puts a zero in that position.
		reader.readByte();
		CemiMessage<?> cemi = CemiMessage.read(reader);

		return new TunnelingRequest(new Body(channel, seq, cemi));
	}

	public int getChannel() {
		return this.body.channel;
	}

	public int getSeq() {
		return this.body.seq;
	}

	public CemiMessage<?> getCemi() {
		return this.body.cemi;
	}

	public static class Body extends ServiceBody {
		private final int channel;
		private final int seq;
		private final CemiMessage<?> cemi;

		public Body(int channel, int seq, CemiMessage<?> cemi) {
			this.channel = channel;
			this.seq = seq;
			this.cemi = cemi;
		}

		@Override
		public int size() {
			// 4 header bytes plus the cEMI message, so an 11-byte cEMI message gives 15.
			return 4 + this.cemi.size();
		}

		@Override
		public void write(PacketWriter writer) {
			writer.writeByte(4);
			writer.writeByte(this.channel);
			writer.writeByte(this.seq);
			// A zero in the reserved slot keeps the header at the four bytes that its first byte
			// declares.
			writer.writeByte(0);
			this.cemi.write(writer);
		}

		@Override
		public String toString() {
			return "[channel:" + this.channel + ", seq:" + this.seq + ", cEMI:" + this.cemi + "]";
		}
	}
}
