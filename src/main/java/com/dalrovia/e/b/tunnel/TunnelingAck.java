/*
 * Acknowledgement for a tunneling request. create answers a received request with a no-error
 * status, and parse checks and decodes a received ack. Body writes a four-byte header of length,
 * channel, sequence and status.
 */
package com.dalrovia.e.b.tunnel;

import com.dalrovia.knx.ErrorCode;
import com.dalrovia.knx.KnxException;
import com.dalrovia.knx.PacketReader;
import com.dalrovia.knx.PacketWriter;
import com.dalrovia.knx.ServiceType;
import com.dalrovia.knx.frame.NetIpFrame;
import com.dalrovia.knx.frame.ServiceBody;

public class TunnelingAck extends NetIpFrame<TunnelingAck.Body> {
	public TunnelingAck(Body body) {
		super(ServiceType.TUNNELING_ACK, body);
	}

	/**
	 * The ack carries the same channel and sequence as the request it answers. For example,
	 * channel 7 and seq 12 give the bytes 4, 7, 12 and then the no-error value.
	 */
	public static TunnelingAck create(TunnelingRequest req) {
		return new TunnelingAck(new Body(req.getChannel(), req.getSeq(), ErrorCode.E_NO_ERROR));
	}

	/**
	 * A first byte other than 4 throws KnxException before anything else is read; dataLength is
	 * not used.
	 */
	public static TunnelingAck parse(PacketReader reader, int dataLength) {
		// connection header length
		if (reader.readByte() != 4)
			throw new KnxException("Unexpected connection header length");

		int channel = reader.readByte();
		int seq = reader.readByte();
		ErrorCode error = ErrorCode.fromValue(reader.readByte());

		return new TunnelingAck(new Body(channel, seq, error));
	}

	public int getChannel() {
		return this.body.channel;
	}

	public int getSeq() {
		return this.body.seq;
	}

	public ErrorCode getError() {
		return this.body.error;
	}

	public static class Body extends ServiceBody {
		final int channel;
		final int seq;
		final ErrorCode error;

		public Body(int channel, int seq, ErrorCode error) {
			this.channel = channel;
			this.seq = seq;
			this.error = error;
		}

		@Override
		public int size() {
			// The length byte counts itself, so 4 covers all four bytes that write emits, and no
			// payload follows.
			return 4;
		}

		@Override
		public void write(PacketWriter writer) {
			writer.writeByte(4);
			writer.writeByte(this.channel);
			writer.writeByte(this.seq);
			writer.writeByte(this.error.getValue());
		}

		@Override
		public String toString() {
			return "[channel:" + this.channel + ", seq:" + this.seq + ", error:" + this.error + "]";
		}
	}
}
