/*
 * Decodes a connect response. parse reads the channel and status, then reads the data endpoint and
 * CRI only when the body is long enough. The getters expose channel, status and CRI to callers,
 * and Body writes the same fields back in the same order.
 */
package com.dalrovia.e.b.connection;

import com.dalrovia.knx.ErrorCode;
import com.dalrovia.knx.PacketReader;
import com.dalrovia.knx.PacketWriter;
import com.dalrovia.knx.ServiceType;
import com.dalrovia.knx.frame.ConnectionRequestInfo;
import com.dalrovia.knx.frame.HostEndpoint;
import com.dalrovia.knx.frame.NetIpFrame;
import com.dalrovia.knx.frame.ServiceBody;

public class ConnectResponse extends NetIpFrame<ConnectResponse.Body> {
	public ConnectResponse(Body body) {
		super(ServiceType.CORE_CONNECT_RESPONSE, body);
	}

	public static ConnectResponse parse(PacketReader reader, int dataLength) {
		// The channel byte comes first, then a status byte that is converted to an ErrorCode.
		int channel = reader.readByte();
		ErrorCode error = ErrorCode.fromValue(reader.readByte());

		// The endpoint is read only when dataLength is at least 10, and the CRI only when it is at
		// least 14. A shorter body, such as a dataLength of 2, leaves both null, so getCri can
		// return null.
		HostEndpoint dataHpai = (dataLength >= 10) ? HostEndpoint.read(reader) : null;
		ConnectionRequestInfo cri = (dataLength >= 14) ? ConnectionRequestInfo.read(reader) : null;

		return new ConnectResponse(new Body(channel, error, dataHpai, cri));
	}

	public int getChannel() {
		return this.body.channel;
	}

	public ErrorCode getError() {
		return this.body.error;
	}

	public ConnectionRequestInfo getCri() {
		return this.body.cri;
	}

	public static class Body extends ServiceBody {
		final int channel;
		final ErrorCode error;
		final HostEndpoint dataHpai;
		final ConnectionRequestInfo cri;

		public Body(int channel, ErrorCode error, HostEndpoint dataHpai, ConnectionRequestInfo cri) {
			this.channel = channel;
			this.error = error;
			this.dataHpai = dataHpai;
			this.cri = cri;
		}

		@Override
		public int size() {
			// Two bytes for channel and status come first, followed by the sizes of the endpoint
			// and the CRI.
			return 2 + this.dataHpai.size() + this.cri.size();
		}

		@Override
		public void write(PacketWriter writer) {
			writer.writeByte(this.channel);
			writer.writeByte(this.error.getValue());
			this.dataHpai.write(writer);
			this.cri.write(writer);
		}

		@Override
		public String toString() {
			return "[channel:" + this.channel + ", error:" + this.error + ", dataHPAI:" + this.dataHpai + ", CRD:"
					+ this.cri + "]";
		}
	}
}
