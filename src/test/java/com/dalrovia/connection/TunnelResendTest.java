/*
 * Runs a TunnelingConnection against a UDP peer on a free loopback port whose background thread
 * accepts the connection and acknowledges only the tunnelling requests a per-test rule allows,
 * recording each request's sequence number. The tests then check that record and the listener's
 * close notification.
 */
package com.dalrovia.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dalrovia.knx.DataPointType;
import com.dalrovia.knx.ErrorCode;
import com.dalrovia.knx.GroupAddress;
import com.dalrovia.knx.frame.Apdu;
import com.dalrovia.knx.frame.LDataFrame;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.IntPredicate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The tunnel's acknowledgement rules against a loopback peer that drops acknowledgements: a
 * request without an ack is sent once more with the same sequence number, and a second miss
 * closes the tunnel.
 */
@RunWith(RobolectricTestRunner.class)
public class TunnelResendTest {

    /**
     * Written by the peer thread and read by the test thread, hence a copy-on-write list.
     */
    private final List<Integer> requestSeqs = new CopyOnWriteArrayList<>();
    private DatagramSocket peer;
    private TunnelingConnection tunnel;

    @After
    public void tearDown() {
        if (tunnel != null) {
            tunnel.close();
        }
        peer.close();
    }

    /** A gateway that accepts the connection and acks the tunnelling requests the rule lets through. */
    private void startPeer(IntPredicate ackRequestNumber) throws IOException {
        // Port 0 lets the system pick a free port, which is then given both to the connection
        // reply and to the tunnel.
        peer = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[256];
            // Closing the socket in tearDown makes receive throw, which ends this thread.
            while (!peer.isClosed()) {
                try {
                    DatagramPacket p = new DatagramPacket(buffer, buffer.length);
                    peer.receive(p);
                    // The service type sits in header bytes 2 and 3; buffer[8] is taken as the
                    // request's sequence number.
                    int service = ((buffer[2] & 0xFF) << 8) | (buffer[3] & 0xFF);
                    if (service == 0x0205) {
                        int port = peer.getLocalPort();
                        reply(p, 0x02, 0x06, 1, 0, 8, 1, 127, 0, 0, 1, port >> 8, port & 0xFF, 4, 4, 0x11, 0xFF);
                    } else if (service == 0x0420) {
                        requestSeqs.add(buffer[8] & 0xFF);
                        // The rule gets the number of requests so far, this one included, so n % 2
                        // == 0 leaves the first of each pair unacknowledged and acks its resend.
                        if (ackRequestNumber.test(requestSeqs.size())) {
                            reply(p, 0x04, 0x21, 4, 1, buffer[8] & 0xFF, 0);
                        }
                    }
                } catch (IOException e) {
                    return;
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        tunnel = new TunnelingConnection(new InetSocketAddress(InetAddress.getLoopbackAddress(), peer.getLocalPort()), 1000, false);
        tunnel.open();
    }

    private void reply(DatagramPacket to, int... body) throws IOException {
        // The first two values become the service type in bytes 2 and 3, and the rest follow the
        // 6-byte header; only the low length byte is set, e.g. the ack's 6 values give a 10-byte
        // packet with p[5] = 10.
        byte[] p = new byte[4 + body.length];
        p[0] = 6;
        p[1] = 0x10;
        p[2] = (byte) body[0];
        p[3] = (byte) body[1];
        p[4] = 0;
        p[5] = (byte) p.length;
        for (int i = 2; i < body.length; i++) {
            p[4 + i] = (byte) body[i];
        }
        peer.send(new DatagramPacket(p, p.length, to.getSocketAddress()));
    }

    private void write() {
        tunnel.sendRequest(GroupAddress.parse("1/0/1"), Apdu.createValue(DataPointType.BOOLEAN, true));
    }

    @Test
    public void aMissedAckIsRepeatedWithTheSameSequenceNumber() throws Exception {
        startPeer(n -> n % 2 == 0);
        write();
        write();
        // 0, 0 is the first write and its resend; 1, 1 is the second.
        assertEquals(List.of(0, 0, 1, 1), requestSeqs);
    }

    @Test
    public void aSecondMissedAckClosesTheTunnel() throws Exception {
        startPeer(n -> false);
        List<String> closed = new CopyOnWriteArrayList<>();
        tunnel.addListener(new ConnectionListener() {
            @Override
            public void onFrameReceived(LDataFrame frame, InetAddress sender) {
            }

            @Override
            public void onConnectionClosed(String reason, IOException e, ErrorCode errorCode) {
                closed.add(reason);
            }

            @Override
            public void onConnected() {
            }
        });
        // With no acks the request goes out twice with sequence 0, then the tunnel closes itself
        // and reports one closure to the listener.
        assertThrows(IOException.class, this::write);
        assertEquals(List.of(0, 0), requestSeqs);
        assertTrue(closed.toString(), closed.size() == 1);
        // A closed tunnel refuses further frames at once.
        assertThrows(IOException.class, this::write);
    }
}
