/*
 * Decodes a connection-state response into a channel and a status, and can write those two bytes
 * back. getStatus returns the value stored in the Body field named error.
 */
package com.dalrovia.e.b.connection;

import com.dalrovia.knx.ErrorCode;
import com.dalrovia.knx.PacketReader;
import com.dalrovia.knx.PacketWriter;
import com.dalrovia.knx.ServiceType;
import com.dalrovia.knx.frame.NetIpFrame;
import com.dalrovia.knx.frame.ServiceBody;

public class ConnectionStateResponse extends NetIpFrame<ConnectionStateResponse.Body> {
	public ConnectionStateResponse(Body body) {
		super(ServiceType.CORE_CONNECTIONSTATE_RESPONSE, body);
	}

	/**
	 * dataLength is not used. Exactly two bytes are read, channel then status, and anything after
	 * them is left in the reader.
	 */
	public static ConnectionStateResponse parse(PacketReader reader, int dataLength) {
		int channel = reader.readByte();
		ErrorCode status = ErrorCode.fromValue(reader.readByte());

		return new ConnectionStateResponse(new Body(channel, status));
	}

	public int getChannel() {
		return this.body.channel;
	}

	public ErrorCode getStatus() {
		return this.body.error;
	}

	public static class Body extends ServiceBody {
		final int channel;
		final ErrorCode error;

		public Body(int channel, ErrorCode error) {
			this.channel = channel;
			this.error = error;
		}

		@Override
		public int size() {
			// Fixed at 2 because write emits only the channel and status bytes.
			return 2;
		}

		@Override
		public void write(PacketWriter writer) {
			writer.writeByte(this.channel);
			writer.writeByte(this.error.getValue());
		}

		@Override
		public String toString() {
			return "[channel:" + this.channel + ", error:" + this.error + "]";
		}
	}
}
