/*
 * Drives InfraredConnectionHandler against the gateway from devices.IrTrans, which records what it
 * receives as lines starting with tcp or udp. The tests check the framing chosen by the IrAddress
 * version: text lines over TCP from version 2, raw UDP datagrams below it. Each test builds the
 * address with address, starts a handler on its connection, sends codes and compares the gateway's
 * record. The third test checks that the handler stays stopped when the port refuses the
 * connection.
 */
package com.dalrovia.droidcontrol.proto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.dalrovia.droidcontrol.config.ByteArrayAddress;
import com.dalrovia.droidcontrol.config.IrAddress;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import devices.IrTrans;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How InfraredConnectionHandler frames codes for an IRTrans gateway, by the connection's version. */
@RunWith(RobolectricTestRunner.class)
public class InfraredFramingTest {

    private IrTrans gateway;

    @Before
    public void startGateway() throws IOException {
        // Port 0 lets the system choose; getPort later tells the address where to send.
        gateway = new IrTrans(0);
    }

    @After
    public void stopGateway() throws IOException {
        gateway.close();
    }

    private static ByteArrayAddress address(int port, int version) {
        return new ByteArrayAddress("code", new IrAddress("ir", "IRTrans", "127.0.0.1", port, IrAddress.IrTransType.IRTRANS, version), "Code");
    }

    private List<String> codes(int count) throws InterruptedException {
        // Polls every 20 ms for at most 100 rounds, about 2 s, until count codes have arrived. It
        // then returns whatever is there, so a short list fails the assertion instead of hanging.
        for (int i = 0; i < 100 && gateway.getCodes().size() < count; i++) {
            Thread.sleep(20);
        }
        return gateway.getCodes();
    }

    @Test
    public void fromVersionTwoEachConnectionSaysAsciOnceThenSendsOneHexLinePerCode() throws Exception {
        ByteArrayAddress code = address(gateway.getPort(), 2);
        InfraredConnectionHandler handler = new InfraredConnectionHandler(null, code.getIrConnection());
        handler.start();
        handler.sendValue(code, "0C0C".getBytes(StandardCharsets.US_ASCII));
        handler.sendValue(code, "1A2B".getBytes(StandardCharsets.US_ASCII));
        // ASCI goes out once when the connection opens. Then each code goes out as Asndhex
        // followed by H and the code's text.
        assertEquals(Arrays.asList("tcp ASCI", "tcp Asndhex H0C0C", "tcp Asndhex H1A2B"), codes(3));
        // stop then start opens a new connection, which says ASCI again. The record keeps the
        // earlier three lines, so the new ones are entries 3 and 4 of five.
        handler.stop();
        handler.start();
        handler.sendValue(code, "0C0C".getBytes(StandardCharsets.US_ASCII));
        assertEquals(Arrays.asList("tcp ASCI", "tcp Asndhex H0C0C"), codes(5).subList(3, 5));
    }

    @Test
    public void belowVersionTwoEachCodeGoesOutAsOneRawDatagram() throws Exception {
        ByteArrayAddress code = address(gateway.getPort(), 1);
        InfraredConnectionHandler handler = new InfraredConnectionHandler(null, code.getIrConnection());
        handler.start();
        // The bytes include CR, LF and 0xff, showing nothing is trimmed or split; the gateway
        // records each datagram in hex.
        handler.sendValue(code, new byte[] {0x01, 0x0d, 0x0a, (byte) 0xff});
        handler.sendValue(code, new byte[] {0x42});
        assertEquals(Arrays.asList("udp 010d0aff", "udp 42"), codes(2));
    }

    @Test
    public void aGatewayThatRefusesTheConnectionLeavesTheHandlerStopped() throws Exception {
        int closedPort;
        // Binding a socket on port 0 and closing it at once gives a port that nothing listens on
        // right afterwards, so the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        ByteArrayAddress code = address(closedPort, 2);
        InfraredConnectionHandler handler = new InfraredConnectionHandler(null, code.getIrConnection());
        try {
            handler.start();
            fail("start should fail");
        } catch (IOException expected) {
            // the refused connection
        }
        // A failed start must leave the handler not running, and a later sendValue must fail
        // rather than send.
        assertFalse(handler.isRunning());
        try {
            handler.sendValue(code, new byte[] {0x30});
            fail("a stopped handler should refuse to send");
        } catch (IOException expected) {
            assertEquals("Connection handler not started", expected.getMessage());
        }
    }
}
