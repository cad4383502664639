/*
 * Disconnect response holding a channel and a status. create builds one to send and parse decodes
 * a received one. Body writes exactly the two bytes that parse reads.
 */
package com.dalrovia.e.b.connection;

import com.dalrovia.knx.ErrorCode;
import com.dalrovia.knx.PacketReader;
import com.dalrovia.knx.PacketWriter;
import com.dalrovia.knx.ServiceType;
import com.dalrovia.knx.frame.NetIpFrame;
import com.dalrovia.knx.frame.ServiceBody;

public class DisconnectResponse extends NetIpFrame<DisconnectResponse.Body> {
	public DisconnectResponse(Body body) {
		super(ServiceType.CORE_DISCONNECT_RESPONSE, body);
	}

	public static DisconnectResponse create(int channel, ErrorCode status) {
		return new DisconnectResponse(new Body(channel, status));
	}

	/**
	 * dataLength is not used; only the channel byte and the status byte are consumed.
	 */
	public static DisconnectResponse parse(PacketReader reader, int dataLength) {
		int channel = reader.readByte();
		ErrorCode status = ErrorCode.fromValue(reader.readByte());

		return new DisconnectResponse(new Body(channel, status));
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
			// Always 2, matching the two bytes that write emits.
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
