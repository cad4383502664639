/*
 * Asks the server to delete a notification recipient in three steps. The delete command must be
 * answered with GO_AHEAD, then the recipient is sent as JSON text in a data payload, and then quit
 * ends the session.
 */
package com.dalrovia.droidcontrol.schedule;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;

import com.dalrovia.command.ReplyCode;
import com.dalrovia.protocol.client.ProtocolClient;

public class DeleteNotificationInfoClient extends ProtocolClient {


	private NotificationRecipient recipientInfo;
	
	
	public DeleteNotificationInfoClient(InetSocketAddress address) {
		super(address);
	}

	public ReplyCode delete(NotificationRecipient recipientInfo) throws IOException {
		this.recipientInfo = recipientInfo;
		
		return (ReplyCode) super.execute();
	}

	@Override
	protected Object performRequest() throws IOException {
		return deleteNotificationInfo();
	}
	
	protected ReplyCode deleteNotificationInfo() throws IOException {
		String jsonString;
		
		try {
			// The JSON text is built before any command is sent. A failure here becomes an
			// IOException, and no delete command goes out.
			final org.b.d json = recipientInfo.toJson();
			jsonString = json.toString();
			
		} catch (org.b.c e) {
			throw new IOException("Error serializing NotificationRecipientInfo", e);
		}
		
		ReplyCode code = sendCommand("delete notification info", new ReplyCode[] { ReplyCode.GO_AHEAD });
		
		if (code == ReplyCode.GO_AHEAD) {
			code = sendPayload(jsonString);
			sendCommand("quit", new ReplyCode[] { ReplyCode.GOODBYE });
			
		} else {
			sendCommand("quit", new ReplyCode[] { ReplyCode.GOODBYE });
		}
		
		// Returns the payload's reply code, or the command's own code when it was not GO_AHEAD.
		return code;
	}

	private ReplyCode sendPayload(String text) throws IOException {
		// The length sent with the data is the byte count in the client's charset, not the
		// character count.
		byte[] bytes = text.getBytes(charset);
		return sendData(bytes.length, new ByteArrayInputStream(bytes));
	}
}
