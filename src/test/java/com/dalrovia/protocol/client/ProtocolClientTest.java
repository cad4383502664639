/*
 * Runs scripted sessions of ProtocolClient against a ScheduleServer on loopback. Each test passes
 * a lambda to session, which becomes the request body of a one-off Client, and asserts on replies
 * as they arrive and on the rules the server holds afterwards. A fresh server is made before each
 * test and closed after it, and each session ends with quit and expects the goodbye code.
 */
package com.dalrovia.protocol.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalrovia.command.Reply;
import com.dalrovia.command.ReplyCode;

import devices.ScheduleServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The schedule server's line protocol as ProtocolClient speaks it, against the stand-in on loopback. */
public class ProtocolClientTest {

    private interface Steps {
        Object run(Client client) throws Exception;
    }

    private static final class Client extends ProtocolClient<Object> {
        private final Steps steps;

        Client(int port, Steps steps) {
            super(new InetSocketAddress("127.0.0.1", port));
            this.steps = steps;
        }

        /**
         * Checked exceptions from the steps are wrapped in IOException, while IOException and
         * runtime exceptions pass unchanged. Assertion failures are Errors, so neither catch takes
         * them and they fail the test.
         */
        @Override
        protected Object performRequest() throws IOException {
            try {
                return steps.run(this);
            } catch (IOException | RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
    }

    private ScheduleServer server;

    @Before
    public void setUp() throws Exception {
        server = new ScheduleServer(0);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private Object session(Steps steps) throws IOException {
        // The client connects to the port the server reports.
        return new Client(server.getPort(), steps).execute();
    }

    @Test
    public void repliesOfSeveralLinesAndErrorCodesAreRead() throws Exception {
        session(client -> {
            Reply info = client.sendCommandForReply("info", ReplyCode.COMPLETION);
            assertTrue(info.getLines().size() > 1);
            // The info reply's lines, joined with newlines, form one JSON object.
            assertEquals(6, new JSONObject(String.join("\n", info.getLines())).getInt("protocolVersion"));

            Reply unknown = client.sendCommandForReply("launch rockets");
            assertEquals(ReplyCode.ERROR_COMMAND_SYNTAX, unknown.getCode());
            // Listing ERROR_NOT_FOUND as accepted returns it; with only OK accepted, the same
            // reply throws an IOException whose message names its code, 552.
            assertEquals(ReplyCode.ERROR_NOT_FOUND, client.sendCommand("delete rule nothing 1", ReplyCode.OK, ReplyCode.ERROR_NOT_FOUND));
            try {
                client.sendCommand("delete rule nothing 1", ReplyCode.OK);
                fail("an unexpected reply code was accepted");
            } catch (IOException expected) {
                assertTrue(expected.getMessage(), expected.getMessage().contains("552"));
            }
            return client.sendCommand("quit", ReplyCode.GOODBYE);
        });
    }

    @Test
    public void uploadsGoInChunksAndAnEarlyEndAbortsThem() throws Exception {
        StringBuilder name = new StringBuilder();
        // Stops at exactly 3000 characters: 200 repeats of the 15-character phrase.
        while (name.length() < 3000) {
            name.append("long rule name ");
        }
        String rule = new JSONObject().put("id", "r1").put("name", name.toString()).toString();
        byte[] bytes = rule.getBytes(StandardCharsets.UTF_8);

        session(client -> {
            assertEquals(ReplyCode.GO_AHEAD, client.sendCommand("push rule r1 1", ReplyCode.GO_AHEAD));
            // The announced length equals the bytes in the stream, so the upload completes with
            // OK.
            assertEquals(ReplyCode.OK, client.sendData(bytes.length, new ByteArrayInputStream(bytes)));
            // the same revision again is refused before any upload
            assertEquals(ReplyCode.ERROR_ALREADY_IMPORTED, client.sendCommand("push rule r1 1"));

            // the source ends 90 bytes short: the client aborts with "chunk 0"
            assertEquals(ReplyCode.GO_AHEAD, client.sendCommand("push rule r2 1", ReplyCode.GO_AHEAD));
            ReplyCode aborted = client.sendData(100, new ByteArrayInputStream(new byte[10]));
            // Any reply other than OK or GO_AHEAD counts as the abort being answered.
            assertFalse(aborted == ReplyCode.OK || aborted == ReplyCode.GO_AHEAD);
            return client.sendCommand("quit", ReplyCode.GOODBYE);
        });
        // The server holds r1 exactly as sent and nothing for the aborted r2.
        assertEquals(rule, server.getRules().get("r1"));
        assertFalse(server.getRules().containsKey("r2"));
    }
}
