/*
 * Sends one notification recipient to a server over the ProtocolClient command protocol. send
 * stores the recipient in a field before calling execute, and sendRecipientInfo, reached through
 * performRequest, reads it from there. The exchange is: announce the upload, send the recipient's
 * serialized text if the server answers GO_AHEAD, then quit.
 */
package com.dalrovia.droidcontrol.schedule;

import com.dalrovia.command.ReplyCode;
import com.dalrovia.protocol.client.ProtocolClient;

import org.b.c;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;

public class RecipientInfoSender extends ProtocolClient {

    private NotificationRecipient recipient;


    public RecipientInfoSender(final InetSocketAddress address) {
        super(address);
    }

    public ReplyCode send(final NotificationRecipient recipient) throws IOException {
        this.recipient = recipient;
        return (ReplyCode) execute();
    }

    @Override
    protected Object performRequest() throws IOException {
        return sendRecipientInfo();
    }

    protected ReplyCode sendRecipientInfo() throws IOException {
        final String json;
        try {
            // Serializing before any command is sent means a serialization failure reaches the
            // caller as an IOException without contacting the server.
            json = recipient.toJson().toString();
        }
        catch (c e) {
            throw new IOException("Error serializing NotificationRecipientInfo", e);
        }
        // GO_AHEAD is the only reply listed as expected for this command.
        ReplyCode reply = sendCommand("push notification info", new ReplyCode[]{ReplyCode.GO_AHEAD});

        if (reply == ReplyCode.GO_AHEAD) {
            // The data-transfer reply becomes the result; the reply to quit is not kept, and quit
            // is sent on both paths.
            reply = sendText(json);
            sendCommand("quit", new ReplyCode[]{ReplyCode.GOODBYE});
        } else {
            sendCommand("quit", new ReplyCode[]{ReplyCode.GOODBYE});
        }
        return reply;

    }

    private ReplyCode sendText(final String text) throws IOException {
        // The length sent is the byte count in the inherited charset, which can differ from the
        // string's character count for non-ASCII text.
        final byte[] bytes = text.getBytes(charset);
        return sendData(bytes.length, new ByteArrayInputStream(bytes));
    }


}
