/*
 * Drives JavascriptConnectionChannel over loopback sockets and over the peer from devices.JsPeer.
 * Rhino callbacks push each response into the responses queue, where the test waits for it.
 * channelParams and request build the maps a script would pass. channelParams holds protocol, host
 * and port, to which tests add encoding or URLs; request holds the message and, optionally, one
 * framing key. The tcp helper accepts the channel's connection, checks the request line and writes
 * the reply in separate pieces. The other tests set up their own peer for UDP, HTTP or WebSocket
 * and disconnect the channel at the end.
 */
package com.dalrovia.droidcontrol.proto;

import static org.junit.Assert.assertEquals;

import com.dalrovia.droidcontrol.config.DriverParameter;
import com.dalrovia.droidcontrol.config.JavascriptDriver;

import devices.JsPeer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.robolectric.RobolectricTestRunner;

/**
 * How the script channels cut a peer's reply into the response their callback gets: TCP up to the
 * request's delimiter or length, UDP one datagram, both in the script's encoding; HTTP hands on
 * the response body and WebSocket the peer's reply message. Ports come as numbers, as Rhino hands
 * them.
 */
@RunWith(RobolectricTestRunner.class)
public class JavascriptChannelFramingTest {

    /**
     * Holds an empty parameter map and is passed to every channel the tests create.
     */
    private final JavascriptDriver driver = new JavascriptDriver("driver", "Driver", "", new HashMap<String, DriverParameter>(), null);
    /**
     * Callbacks add to this queue and tests poll it with a 5 s timeout, so a missing response
     * shows up as null instead of a hang.
     */
    private final BlockingQueue<String> responses = new LinkedBlockingQueue<>();
    private final BaseFunction callback = new BaseFunction() {
        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            // Only the first argument, the response, is kept, turned into text by String.valueOf.
            responses.add(String.valueOf(args[0]));
            return null;
        }
    };

    @Test
    public void tcpReplyEndsAtTheDelimiterEvenWhenItArrivesInPieces() throws Exception {
        // The delimiter \r\n is split across two writes and followed by next. The response is only
        // the text before the delimiter, without the delimiter or anything after it.
        assertEquals("level=42", tcp(request("responseDelimiter", "\r\n"), "level=4", "2\r", "\nnext"));
    }

    @Test
    public void tcpReplyOfAGivenLength() throws Exception {
        // 4.0 is a double, the form a script number takes; the reply is cut after 4 characters.
        assertEquals("OK42", tcp(request("responseLength", 4.0), "OK42"));
    }

    @Test
    public void tcpReplyWithoutFramingIsWhatArrived() throws Exception {
        // With neither framing key, the response is the 8 characters that arrived in the one
        // write.
        assertEquals("state=on", tcp(request(null, null), "state=on"));
    }

    @Test
    public void tcpRepliesReachTheCallbacksInTheOrderTheRequestsWereSent() throws Exception {
        // A backlog of 1 is enough, since only the channel connects.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            JavascriptConnectionChannel channel = JavascriptConnectionChannel.create(driver, null, channelParams("tcp", server.getLocalPort()));
            try (Socket peer = server.accept()) {
                // Both requests go out before any reply, so the channel has to keep both callbacks
                // and pair them with replies in send order.
                channel.sendRequestWithCallback(request("responseDelimiter", "\n"), named("first"));
                channel.sendRequestWithCallback(request("responseDelimiter", "\n"), named("second"));
                BufferedReader in = new BufferedReader(new InputStreamReader(peer.getInputStream(), StandardCharsets.UTF_8));
                // Reading both request lines first makes sure both requests are out before the
                // peer replies.
                in.readLine();
                in.readLine();
                OutputStream out = peer.getOutputStream();
                for (String reply : new String[] {"level=1\n", "level=2\n"}) {
                    out.write(reply.getBytes(StandardCharsets.UTF_8));
                    out.flush();
                    // The 100 ms pause lets each reply arrive on its own, so the test checks
                    // pairing of separate replies.
                    Thread.sleep(100);
                }
                assertEquals("first level=1", responses.poll(5, TimeUnit.SECONDS));
                assertEquals("second level=2", responses.poll(5, TimeUnit.SECONDS));
            } finally {
                channel.disconnect();
            }
        }
    }

    @Test
    public void udpReplyIsOneDatagramInTheScriptsEncoding() throws Exception {
        try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            Map<Object, Object> params = channelParams("udp", peer.getLocalPort());
            // ISO-8859-1 encodes ü as one byte where UTF-8 takes two, so the byte comparisons show
            // which encoding was used.
            params.put("encoding", "ISO-8859-1");
            JavascriptConnectionChannel channel = JavascriptConnectionChannel.create(driver, null, params);
            Map<Object, Object> request = request(null, null);
            request.put("requestMessage", "GET K\u00fcche\n");
            channel.sendRequestWithCallback(request, callback);
            DatagramPacket packet = new DatagramPacket(new byte[100], 100);
            peer.receive(packet);
            // The whole datagram is compared, so the request's trailing newline must be sent as
            // well.
            assertEquals("GET K\u00fcche\n", new String(packet.getData(), 0, packet.getLength(), StandardCharsets.ISO_8859_1));
            byte[] reply = "K\u00fcche=42".getBytes(StandardCharsets.ISO_8859_1);
            // The reply goes to the address the request came from, the channel's own socket.
            peer.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            assertEquals("K\u00fcche=42", responses.poll(5, TimeUnit.SECONDS));
            channel.disconnect();
        }
    }

    @Test
    public void tcpTextGoesBothWaysInTheScriptsEncoding() throws Exception {
        Map<Object, Object> request = request("responseDelimiter", "\n");
        request.put("requestMessage", "GET K\u00fcche\n");
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Map<Object, Object> params = channelParams("tcp", server.getLocalPort());
            params.put("encoding", "ISO-8859-1");
            JavascriptConnectionChannel channel = JavascriptConnectionChannel.create(driver, null, params);
            try (Socket peer = server.accept()) {
                channel.sendRequestWithCallback(request, callback);
                // The peer decodes with ISO-8859-1 too; only then does ü come back as the same
                // character.
                BufferedReader in = new BufferedReader(new InputStreamReader(peer.getInputStream(), StandardCharsets.ISO_8859_1));
                assertEquals("GET K\u00fcche", in.readLine());
                peer.getOutputStream().write("K\u00fcche=on\n".getBytes(StandardCharsets.ISO_8859_1));
                assertEquals("K\u00fcche=on", responses.poll(5, TimeUnit.SECONDS));
            } finally {
                channel.disconnect();
            }
        }
    }

    @Test
    public void httpResponseBodyReachesTheCallback() throws Exception {
        try (JsPeer peer = new JsPeer(0)) {
            Map<Object, Object> params = channelParams("http", peer.getHttpPort());
            // The HTTP channel is given base_url as well as host and port.
            params.put("base_url", "http://127.0.0.1:" + peer.getHttpPort());
            JavascriptConnectionChannel channel = JavascriptConnectionChannel.create(driver, null, params);
            Map<Object, Object> request = request(null, null);
            // The method is given in lower case.
            request.put("method", "put");
            request.put("relative_url", "/level");
            request.put("body", "42");
            channel.sendRequestWithCallback(request, callback);
            assertEquals("level=42", responses.poll(5, TimeUnit.SECONDS));
            // The peer stored 42 under level, so the PUT body reached it unchanged.
            assertEquals("42", peer.getValue("level"));
            // A body of several lines keeps its line breaks.
            request.put("body", "4\n2");
            channel.sendRequestWithCallback(request, callback);
            assertEquals("level=4\n2", responses.poll(5, TimeUnit.SECONDS));
        }
    }

    @Test
    public void webSocketMessageReachesThePeerAndItsReplyTheCallback() throws Exception {
        try (JsPeer peer = new JsPeer(0)) {
            Map<Object, Object> params = channelParams("websocket", peer.getWebSocketPort());
            params.put("url", "ws://127.0.0.1:" + peer.getWebSocketPort() + "/");
            JavascriptConnectionChannel channel = JavascriptConnectionChannel.create(driver, null, params);
            // This request is built without the request helper, so it has no framing key and no
            // GET line.
            Map<Object, Object> request = new HashMap<>();
            request.put("requestMessage", "SET level 42");
            channel.sendRequestWithCallback(request, callback);
            assertEquals("level=42", responses.poll(5, TimeUnit.SECONDS));
            assertEquals("42", peer.getValue("level"));
            channel.disconnect();
        }
    }

    /** Sends the request over a TCP channel; the peer answers with the chunks, one write each. */
    private String tcp(Map<Object, Object> request, String... chunks) throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            JavascriptConnectionChannel channel = JavascriptConnectionChannel.create(driver, null, channelParams("tcp", server.getLocalPort()));
            try (Socket peer = server.accept()) {
                channel.sendRequestWithCallback(request, callback);
                BufferedReader in = new BufferedReader(new InputStreamReader(peer.getInputStream(), StandardCharsets.UTF_8));
                // The request message ends in \n, so readLine returning GET level shows the whole
                // request arrived.
                assertEquals("GET level", in.readLine());
                OutputStream out = peer.getOutputStream();
                for (String chunk : chunks) {
                    out.write(chunk.getBytes(StandardCharsets.UTF_8));
                    out.flush();
                    // The 50 ms pause keeps the chunks apart, which is what the split-delimiter
                    // test relies on.
                    Thread.sleep(50);
                }
                // Returns null if no callback came within 5 s, which fails the caller's
                // assertEquals.
                return responses.poll(5, TimeUnit.SECONDS);
            } finally {
                // disconnect runs even when an assertion fails, and before the server socket is
                // closed.
                channel.disconnect();
            }
        }
    }

    /** A callback that hands on the response after its name. */
    private BaseFunction named(final String name) {
        return new BaseFunction() {
            @Override
            public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                // The name in front lets the order test tell which callback got which reply.
                responses.add(name + " " + args[0]);
                return null;
            }
        };
    }

    private static Map<Object, Object> channelParams(String protocol, int port) {
        Map<Object, Object> params = new HashMap<>();
        params.put("protocol", protocol);
        params.put("host", "127.0.0.1");
        params.put("port", (double) port);
        return params;
    }

    private static Map<Object, Object> request(String key, Object value) {
        Map<Object, Object> request = new HashMap<>();
        // Every request starts with the GET level line; a test overwrites requestMessage when the
        // message matters.
        request.put("requestMessage", "GET level\n");
        // A null key leaves the request without any framing key, so the reply is taken as it
        // arrives.
        if (key != null) {
            request.put(key, value);
        }
        return request;
    }
}
