package com.dalrovia.droidcontrol.proto;

import com.dalrovia.droidcontrol.config.JavascriptDriver;

import java.io.BufferedReader;
import java.io.BufferedWriter;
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
    private String responseDelimiter;
    private int responseLength;

    private final Stack<Function> callbacks = new Stack<>();

    JavascriptConnectionTcpChannel(JavascriptDriver config, JavascriptConnectionHandler connectionHandler,
                                   Map<Object, Object> params) {
        super(config, connectionHandler, params);
        try {
            connect();
        } catch (IOException e) {
            logger.error("Error connecting socket", e);
            connectionHandler.onError("Could not connect socket", e);
        }
    }

    @Override
    public synchronized void doSendRequestWithCallback(final Map<Object, Object> config, final Function callback) {
        if (!isConnected()) {
            try {
                connect();
            } catch (IOException e) {
                logger.error("Error connecting to socket via TCP.", e);
                handler.onError("Could not connect socket", e);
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
        if (requestMessage == null) {
            logger.error("No request message provided!");
            return;
        }
        if (callback != null) {
            callbacks.push(callback);
        }

        final String rm = requestMessage.toString();
        try {
            logger.trace("Sending request: {}", rm);
            writer.write(rm);
            writer.flush();
            responseDelimiter = (String) config.get("responseDelimiter");
            String rl = (String) config.get("responseLength");
            responseLength = rl == null ? 0 : Integer.parseInt(rl);
        } catch (IOException e) {
            logger.error("Error while sending TCP request.", e);
            disconnect();
        } finally {
            if (context != null) {
                Context.exit();
            }
        }
    }

    private boolean isConnected() {
        return socket != null && !socket.isClosed() && socket.isConnected();
    }

    private void connect() throws IOException {
        logger.debug("Creating socket {}:{}", host, port);
        socket = new Socket();
        int connectTimeoutMillis = toMillis(connectTimeout);
        socket.connect(new InetSocketAddress(host, port), connectTimeoutMillis);
        socket.setSoTimeout(toMillis(responseTimeout));

        InputStream is = socket.getInputStream();
        reader = new BufferedReader(new InputStreamReader(is));
        writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));

        scanner = new Scanner(is);
        readerThread = new Thread() {
            @Override
            public void run() {
                context = Context.enter();
                scope = context.initStandardObjects();

                while (!interrupted() && isConnected()) {
                    try {
                        readResponse();
                    } catch (SocketTimeoutException e) {
                        // ignore
                    } catch (IOException | org.b.c e) {
                        logger.trace("Error reading response", e);
                        disconnect();
                    }
                }
            }
        };
        readerThread.start();
    }

    private void readResponse() throws IOException {
        if (responseDelimiter != null && !responseDelimiter.isEmpty()) {
            readDelimitedResponse();
        } else if (responseLength > 0) {
            readFixedResponse(responseLength);
        } else {
            readFixedResponse(1024);
        }
    }

    private void readDelimitedResponse() {
        scanner.useDelimiter(responseDelimiter);
        String msg = scanner.next();
        if (msg != null && !msg.isEmpty()) {
            invokeCallback(popCallback(), msg, newErrorResponse());
        }
    }

    private void readFixedResponse(int length) throws IOException {
        char[] buffer = new char[length];
        int numRead = reader.read(buffer, 0, length);
        if (numRead > 0) {
            String result = new String(buffer, 0, numRead);
            invokeCallback(popCallback(), result, newErrorResponse());
        }
    }

    private Function popCallback() {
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
