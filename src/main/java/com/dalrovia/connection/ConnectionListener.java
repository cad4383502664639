package com.dalrovia.connection;

import com.dalrovia.knx.ErrorCode;
import com.dalrovia.knx.frame.LDataFrame;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Handler for {@link Connection} events.
 */
public interface ConnectionListener
{
	/** Called when a KNX frame has been received on the bus. */
	void onFrameReceived(LDataFrame frame, InetAddress sender);

	/**
	 * Called when the connection has been closed unexpectedly.
	 *
	 * @param reason a human readable reason for closure of connection.
	 * @param e the IOException that led to this event; may be <code>null</code>
	 * @param errorCode the error code of the closure; may be <code>null</code>
	 */
	void onConnectionClosed(String reason, IOException e, ErrorCode errorCode);

	/** Called when the connection has been established. */
	void onConnected();
}
