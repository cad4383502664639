/*
 * Holds one OkHttp WebSocket to the "url" param and sends each script request as a text message.
 * Replies arrive on OkHttp's threads through listener, which hands each text or binary message to
 * the oldest queued callback. A callback is queued only when its message is actually sent, so
 * messages and callbacks pair by order. The socket reference is cleared when the peer starts
 * closing or the connection fails, and the next send opens a new one through connect. The
 * acceptSelfSigned param switches to a client without certificate or hostname checks.
 */
package com.dalrovia.droidcontrol.proto;

import android.annotation.SuppressLint;

import com.dalrovia.droidcontrol.config.JavascriptDriver;

import java.io.IOException;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Authenticator;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates a Web Socket connection.
 */
public class JavascriptConnectionWebSocketChannel extends JavascriptConnectionSocketChannel {
    private static final Logger logger = LoggerFactory.getLogger("JSConnectionWebSocketChannel");

    private OkHttpClient client;
    private volatile WebSocket webSocket;
    /**
     * FIFO of callbacks: each send adds at the tail and each incoming message polls the head. It
     * is concurrent because sends and listener events run on different threads.
     */
    private final Queue<Function> callbacks = new ConcurrentLinkedQueue<>();
    private final WebSocketListener listener = new WebSocketListener() {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            logger.debug("onOpen: {}", response);
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            // Binary frames are decoded as UTF-8 and handled like text.
            handleMessage(bytes.utf8());
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            handleMessage(text);
        }

        private void handleMessage(String text) {
            // Messages arrive on OkHttp threads, so each one enters and exits its own Rhino
            // context.
            context = Context.enter();
            scope = context.initStandardObjects();
            try {
                logger.debug("Received response: {}", text);
                // poll gives null when no callback is waiting, so a message nobody asked for is
                // still passed on, with a null callback.
                invokeCallback(callbacks.poll(), text, newErrorResponse());
            } catch (org.b.c e) {
                logger.error("Error while building status object", e);
                handler.onResponseError(null, text);
            } finally {
                Context.exit();
            }
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            logger.debug("onClosed. {}: {}", code, reason);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            logger.debug("onClosing. {}: {}", code, reason);
            // Clears the reference as soon as closing starts, so a later send reconnects instead
            // of writing to the closing socket.
            clearSocket(webSocket);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            logger.debug("onFailure. {}", response == null ? null : response.toString(), t);
            clearSocket(webSocket);
            // The failed socket is cleared first, so any send the handler triggers opens a new
            // one.
            handler.onConnectionError("Socket failure", new IOException(t));
        }
    };

    /** Allows client to connect even if the certificate is not trusted. */
    private boolean acceptSelfSigned = false;

    JavascriptConnectionWebSocketChannel(JavascriptDriver config, JavascriptConnectionHandler connectionHandler, Map<Object, Object> params) {
        super(config, connectionHandler, params);
        Object as = params.get("acceptSelfSigned");
        if (as != null) {
            // The param must be a Boolean; any other type fails the cast with ClassCastException.
            acceptSelfSigned = (Boolean) as;
        }
        connect();
    }

    @Override
    public void doSendRequestWithCallback(Map<Object, Object> params, Function callback) {
        // Reconnects when the socket was cleared by close, failure or disconnect.
        ensureConnected();
        mergeParams(params);

        final Object requestMessage = params.get("requestMessage");
        if (requestMessage == null) {
            logger.error("No request message provided!");
            return;
        }
        String m = requestMessage.toString();
        WebSocket ws = webSocket;
        if (ws != null) {
            // The callback is queued before the send, so even a reply that arrives at once finds
            // it.
            if (callback != null) {
                callbacks.add(callback);
            }
            ws.send(m);
        } else {
            logger.error("Can't send request, webSocket not open");
        }
    }

    private void ensureConnected() {
        if (!isOpen()) {
            connect();
        }
    }

    private boolean isOpen() {
        return webSocket != null;
    }

    /**
     * Compares identity, so a late event from an old socket cannot clear a newer one set by
     * connect.
     */
    private synchronized void clearSocket(WebSocket ws) {
        if (webSocket == ws) {
            webSocket = null;
        }
    }

    private void connect() {
        // Each connect builds a new client. An authenticator returning null makes OkHttp give up
        // on an authentication challenge instead of retrying with credentials.
        client = newClientBuilder()
                .authenticator(new Authenticator() {
                    @Override
                    public Request authenticate(Route route, Response response) { return null; }
                })
                .readTimeout(toMillis(responseTimeout), TimeUnit.MILLISECONDS)
                .connectTimeout(toMillis(connectTimeout), TimeUnit.MILLISECONDS)
                .writeTimeout(toMillis(requestTimeout), TimeUnit.MILLISECONDS)
                .build();

        // Without a url the client is built but no socket opens, so isOpen stays false and every
        // send retries.
        Object u = params == null ? null : params.get("url");
        if (u == null) {
            logger.warn("No URL provided");
        } else {
            String url = u.toString();
            Request request = new Request.Builder().url(url).build();
            // Callbacks still waiting on the previous socket are dropped, since their replies
            // cannot arrive on the new one.
            callbacks.clear();
            webSocket = client.newWebSocket(request, listener);
        }
    }

    private OkHttpClient.Builder newClientBuilder() {
        return acceptSelfSigned ? createTrustAllClient().newBuilder() :
                new OkHttpClient.Builder();
    }

    @Override
    public void disconnect() {
        WebSocket ws = webSocket;
        if (ws != null) {
            // 1000 is the WebSocket normal-closure code.
            ws.close(1000, "Disconnect called");
            webSocket = null;
        }
        if (client != null) {
            // Shuts down the executor of this client's dispatcher, the source of the threads
            // OkHttp runs its calls on.
            ExecutorService callbackExecutor = client.dispatcher().executorService();
            callbackExecutor.shutdown();
        }
    }

    @SuppressLint({"TrustAllX509TrustManager", "BadHostnameVerifier"})
    private static OkHttpClient createTrustAllClient() {
        try {
            final TrustManager[] trustAllCerts = new TrustManager[]{
                    new X509TrustManager() {
                        @Override
                        public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType) {
                        }

                        @Override
                        public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType) {
                        }

                        @Override
                        public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                            return new java.security.cert.X509Certificate[]{};
                        }
                    }
            };

            final SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustAllCerts, new java.security.SecureRandom());
            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.sslSocketFactory(sslSocketFactory, (X509TrustManager)trustAllCerts[0]);
            builder.hostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            });
            return builder.build();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
