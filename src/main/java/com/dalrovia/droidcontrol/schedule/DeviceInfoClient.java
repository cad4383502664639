/*
 * Fetches information from a protocol server by sending an "info" query that expects a completion
 * reply, joining the reply's lines with newlines and building a ScheduleServerInfo from the
 * result. A "quit" command follows in every case, so the session ends after success, after an
 * empty reply or after an error.
 */
package com.dalrovia.droidcontrol.schedule;

import com.dalrovia.command.Reply;
import com.dalrovia.command.ReplyCode;
import com.dalrovia.protocol.client.ProtocolClient;
import com.dalrovia.util.StringUtils;

import org.b.c;
import org.b.d;

import java.io.IOException;
import java.net.InetSocketAddress;

public class DeviceInfoClient extends ProtocolClient {

    public DeviceInfoClient(InetSocketAddress server) {
        super(server);
    }

    public ScheduleServerInfo getDeviceInfo() throws IOException {
        // The cast fails with ClassCastException if the superclass result is not a
        // ScheduleServerInfo.
        return (ScheduleServerInfo) super.getResponse();
    }

    @Override
    protected ScheduleServerInfo performRequest() throws IOException {
        return readDeviceInfo();
    }

    protected ScheduleServerInfo readDeviceInfo() throws IOException {
        try {
            Reply reply = sendQuery("info", ReplyCode.COMPLETION);
            if (reply == null || reply.getLines() == null) {
                return null;
            }
            String jsonString = StringUtils.join(reply.getLines(), "\n");
            d json = new d(jsonString);
            return new ScheduleServerInfo(json);
        } catch (c ex) {
            throw new IOException("Could not deserialize response", ex);

        } finally {
            sendCommand("quit", new ReplyCode[]{ReplyCode.GOODBYE});
        }
    }
}
