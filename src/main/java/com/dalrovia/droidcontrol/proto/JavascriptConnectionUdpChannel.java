/*
 * Sends each script request as one UDP datagram to host and port, then waits on the same socket
 * for one reply datagram, which goes to that request's callback. Requests run on a cached thread
 * pool, but handleRequest is synchronized. Each send is therefore followed by its own receive
 * before the next request starts. The socket is opened in the constructor when usesGlobalCallback
 * is set and otherwise on the first send; disconnect closes and clears it.
 */
package com.dalrovia.droidcontrol.proto;

import com.dalrovia.droidcontrol.config.JavascriptDriver;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * UDP sockets.
 */
public class JavascriptConnectionUdpChannel extends JavascriptConnectionSocketChannel {
    private static final Logger logger = LoggerFactory.getLogger("JSConnectionUdpChannel");

    /**
     * Volatile and copied to a local before use, because disconnect may set it to null from
     * another thread.
     */
    private volatile DatagramSocket socket;

    JavascriptConnectionUdpChannel(JavascriptDriver config, JavascriptConnectionHandler connectionHandler, Map<Object, Object> params) {
        super(config, connectionHandler, params);
        if (usesGlobalCallback) {
            try {
                socket = new DatagramSocket();
                socket.setSoTimeout(toMillis(responseTimeout));
            } catch (SocketException e) {
                logger.error("Error opening socket", e);
                connectionHandler.onConnectionError("Could not open socket", e);
            }
        }
    }

    @Override
    public void doSendRequestWithCallback(final Map<Object, Object> config, final Function callback) throws SocketException {
        // Opens the socket lazily; a failure here throws SocketException to the script.
        if (socket == null) {
            socket = new DatagramSocket();
            socket.setSoTimeout(toMillis(responseTimeout));
        }
        executor.submit(new Runnable() {
            @Override
            public void run() {
                handleRequest(config, callback);
            }
        });
    }

    private synchronized void handleRequest(Map<Object, Object> config, Function callback) {
        logger.debug("Executor handling request");
        logger.debug("RequestConfiguration: {}, size: {}", config, config.size());
        for (Object key : config.keySet()) {
            logger.trace("  {}: {}", key, config.get(key));
        }
        Object requestMessage = config.get("requestMessage");
        if (requestMessage == null) {
            logger.error("No request message provided!");
            return;
        }

        final String rm = requestMessage.toString();
        logger.debug("Request message: {}", rm);
        try {
            sendPacket(rm);
            receiveResponse(callback);
        } catch (IOException e) {
            logger.error("Error while sending UDP request.", e);
        }
    }

    private void sendPacket(String rm) throws IOException {
        logger.debug("Sending request: {}", rm);
        // Encoded with the channel's encoding, so the datagram's size is its byte count, not its
        // character count.
        byte[] data = rm.getBytes(encoding);
        DatagramPacket p = new DatagramPacket(data, data.length, new InetSocketAddress(host, port));
        DatagramSocket s = socket;
        if (s == null) {
            throw new SocketException("Socket closed");
        }
        s.send(p);
    }

    private void receiveResponse(Function callback) {
        // receive truncates datagrams longer than 1024 bytes, and the excess is lost.
        byte[] buf = new byte[1024];
        context = Context.enter();
        scope = context.initStandardObjects();
        DatagramSocket s = socket;
        if (s != null && !s.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                // Blocks for at most responseTimeout. A timeout throws SocketTimeoutException,
                // which is logged and leaves the callback uncalled.
                s.receive(p);
                handleResponsePacket(p, callback);
            } catch (IOException | org.b.c e) {
                logger.warn("Error while reading", e);
            }
        }
        // Matches the enter above on every path, since both failures are caught before this line.
        Context.exit();
    }

    private void handleResponsePacket(DatagramPacket p, Function callback) throws IOException {
        // only the received bytes, not the whole buffer
        final String rm = new String(p.getData(), p.getOffset(), p.getLength(), encoding);
        logger.debug("Received response: {}", rm);
        invokeCallback(callback, rm, newErrorResponse());
    }

    @Override
    public void disconnect() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }
}
