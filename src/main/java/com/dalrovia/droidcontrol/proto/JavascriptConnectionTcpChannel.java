/*
 * Keeps one TCP socket per channel, writes each script request as text and hands each reply to the
 * callback queued for it. Sends run on a cached thread pool. A dedicated reader thread, started by
 * connect, loops over readResponse until it is interrupted or the socket closes. Both sides share
 * the callback stack and the volatile framing fields, which each send sets before writing so the
 * reader frames the next reply by them. Replies pair with callbacks by order alone; a read or
 * write error closes the socket, and the next send reconnects.
 */
package com.dalrovia.droidcontrol.proto;

import com.dalrovia.droidcontrol.config.JavascriptDriver;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.Scanner;
import java.util.Stack;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavascriptConnectionTcpChannel extends JavascriptConnectionSocketChannel {
    private static final Logger logger = LoggerFactory.getLogger("JSConnectionTcpChannel");

    private Socket socket;
    private BufferedWriter writer;
    private BufferedReader reader;
    private Scanner scanner;
    private Thread readerThread;
    /**
     * Set per request by sendRequest2 and read by the reader thread, hence volatile. A non-empty
     * delimiter takes precedence over a positive length.
     */
    private volatile String responseDelimiter;
    private volatile int responseLength;

    /**
     * Used as a FIFO: add(0, ...) puts each new callback at the bottom and pop takes from the top.
     * Callbacks A then B give [B, A], so the first reply pops A.
     */
    private final Stack<Function> callbacks = new Stack<>();

    JavascriptConnectionTcpChannel(JavascriptDriver config, JavascriptConnectionHandler connectionHandler,
                                   Map<Object, Object> params) {
        super(config, connectionHandler, params);
        // Connection failures go to the handler instead of being thrown, so the channel still
        // exists and the next send calls connect again.
        try {
            connect();
        } catch (IOException e) {
            logger.error("Error connecting socket", e);
            connectionHandler.onConnectionError("Could not connect socket", e);
        }
    }

    /**
     * Synchronized so two sends cannot both see a closed socket and reconnect at once. The write
     * itself is queued on the executor, so this returns before anything is sent.
     */
    @Override
    public synchronized void doSendRequestWithCallback(final Map<Object, Object> config, final Function callback) {
        if (!isConnected()) {
            try {
                connect();
            } catch (IOException e) {
                logger.error("Error connecting to socket via TCP.", e);
                handler.onConnectionError("Could not connect socket", e);
                // Closes whatever connect left half-open before dropping this request.
                disconnect();
                return;
            }
        }
        executor.submit(new Runnable() {
            @Override
            public void run() {
                sendRequest2(config, callback);
            }
        });
    }


    private void sendRequest2(Map<Object, Object> config, Function callback) {
        for (Object key : config.keySet()) {
            logger.trace("  {}: {}", key, config.get(key));
        }
        Object requestMessage = config.get("requestMessage");
        // Without a message nothing is written and the callback is not queued.
        if (requestMessage == null) {
            logger.error("No request message provided!");
            return;
        }
        if (callback != null) {
            callbacks.add(0, callback);
        }

        final String rm = requestMessage.toString();
        try {
            // The framing of the reply is set before the request goes out, so the reader sees it
            // when the reply arrives.
            Object rd = config.get("responseDelimiter");
            responseDelimiter = rd == null ? null : rd.toString();
            Object rl = config.get("responseLength");
            // Accepts a number or a numeric string from the script, so 16.0 and "16" both give 16.
            // An absent value gives 0, meaning no length framing.
            responseLength = rl == null ? 0 : rl instanceof Number ? ((Number) rl).intValue() : Integer.parseInt(rl.toString());
            logger.trace("Sending request: {}", rm);
            writer.write(rm);
            writer.flush();
        } catch (IOException e) {
            logger.error("Error while sending TCP request.", e);
            disconnect();
        } finally {
            // Exits only when this executor thread has a current Rhino context, so exit always has
            // a matching enter.
            if (context != null && Context.getCurrentContext() != null) {
                Context.exit();
            }
        }
    }

    private boolean isConnected() {
        // A socket closed by disconnect stays non-null, so isClosed is what marks it as gone.
        return socket != null && !socket.isClosed() && socket.isConnected();
    }

    private void connect() throws IOException {
        logger.debug("Creating socket {}:{}", host, port);
        socket = new Socket();
        int connectTimeoutMillis = toMillis(connectTimeout);
        // Blocks for at most the connect timeout; an unreachable or refusing host throws
        // IOException to the caller.
        socket.connect(new InetSocketAddress(host, port), connectTimeoutMillis);
        // Reads now wake after responseTimeout with SocketTimeoutException. The reader loop
        // swallows it, so it can recheck interrupted and isConnected.
        socket.setSoTimeout(toMillis(responseTimeout));

        InputStream is = socket.getInputStream();
        // Reader and writer wrap the raw streams in the channel's encoding.
        reader = new BufferedReader(new InputStreamReader(is, encoding));
        writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), encoding));

        scanner = new Scanner(is);
        readerThread = new Thread() {
            @Override
            public void run() {
                // Rhino contexts are per thread, so the reader thread enters its own before any
                // callback runs on it.
                context = Context.enter();
                scope = context.initStandardObjects();

                while (!interrupted() && isConnected()) {
                    try {
                        readResponse();
                    } catch (SocketTimeoutException e) {
                        // ignore
                    } catch (IOException | org.b.c e) {
                        // Any other read failure, end of stream included, closes the socket, which
                        // makes isConnected false and ends the loop.
                        logger.trace("Error reading response", e);
                        disconnect();
                    }
                }
            }
        };
        readerThread.start();
    }

    /**
     * Waits for the first character of a reply, then reads the rest as the last request asked:
     * up to its delimiter, or up to its length (1024 characters without either). All reads go
     * through one reader, so no characters are lost between two buffers.
     */
    private void readResponse() throws IOException {
        // Blocks until data arrives or the read timeout fires; -1 means the peer closed its side.
        int first = reader.read();
        if (first == -1) {
            throw new EOFException("Socket closed by peer");
        }
        if (responseDelimiter != null && !responseDelimiter.isEmpty()) {
            readDelimitedResponse((char) first);
        } else if (responseLength > 0) {
            readFixedResponse((char) first, responseLength);
        } else {
            readFixedResponse((char) first, 1024);
        }
    }

    /**
     * Reads one character at a time until the text ends with the delimiter or the stream ends,
     * then strips the delimiter: with "\r\n", "OK\r\n" yields "OK". A reply holding only the
     * delimiter leaves nothing, so no callback is popped or invoked for it.
     */
    private void readDelimitedResponse(char first) throws IOException {
        String delimiter = responseDelimiter;
        StringBuilder msg = new StringBuilder().append(first);
        while (!endsWith(msg, delimiter)) {
            int ch = reader.read();
            if (ch == -1) {
                break;
            }
            msg.append((char) ch);
        }
        if (endsWith(msg, delimiter)) {
            msg.setLength(msg.length() - delimiter.length());
        }
        if (msg.length() > 0) {
            invokeCallback(popCallback(), msg.toString(), newErrorResponse());
        }
    }

    /**
     * Checks only the tail: for "OK\r\n" and "\r\n", start is 4 - 2 = 2 and indexOf finds the
     * suffix at 2. Text shorter than the suffix gives a negative start and false.
     */
    private static boolean endsWith(StringBuilder text, String suffix) {
        int start = text.length() - suffix.length();
        return start >= 0 && text.indexOf(suffix, start) == start;
    }

    /**
     * Returns at most length characters, but after the first one takes only what is ready without
     * blocking. With length 10 and 4 more characters buffered, the result has 5; later characters
     * are read as a separate reply.
     */
    private void readFixedResponse(char first, int length) throws IOException {
        char[] buffer = new char[length];
        buffer[0] = first;
        int numRead = 1;
        if (length > 1 && reader.ready()) {
            int n = reader.read(buffer, 1, length - 1);
            if (n > 0) {
                numRead += n;
            }
        }
        String result = new String(buffer, 0, numRead);
        invokeCallback(popCallback(), result, newErrorResponse());
    }

    private Function popCallback() {
        // An empty stack gives null, so a reply with no waiting callback is still passed on, with
        // a null callback.
        return callbacks.isEmpty() ? null : callbacks.pop();
    }

    @Override
    public void disconnect() {
        logger.debug("Closing socket.");
        try {
            if (readerThread != null && readerThread.isAlive()) {
                readerThread.interrupt();
            }
            if (writer != null) {
                writer.close();
            }
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            // nothing to do
        }
    }
}
