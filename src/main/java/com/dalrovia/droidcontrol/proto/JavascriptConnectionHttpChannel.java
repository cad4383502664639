/*
 * Sends one HTTP request per script call and hands the reply to a Rhino callback. HttpRequest
 * reads the method, URL, body and headers on the caller's thread from the per-call map merged with
 * the channel's params, so a missing method fails at once with an IOException. The network
 * exchange then runs on a cached thread pool. Each exchange opens its own HttpURLConnection,
 * writes the request, reads the reply and disconnects, so the channel keeps no connection between
 * calls. A 200 reply reaches the callback as a success; other statuses and errors while reading
 * take the failure path with the error body.
 */
package com.dalrovia.droidcontrol.proto;

import com.dalrovia.droidcontrol.config.JavascriptDriver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP(S).
 */
public class JavascriptConnectionHttpChannel extends JavascriptConnectionChannel {
    private static final Logger logger = LoggerFactory.getLogger("JSConnectionHttpChannel");

    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Taken from the "timeout" param, 5.0 when absent. It is passed through toMillis and used as
     * both the connect timeout and the read timeout of every connection.
     */
    private final double timeout;

    JavascriptConnectionHttpChannel(JavascriptDriver config, JavascriptConnectionHandler connectionHandler, Map<Object, Object> params) {
        super(config, connectionHandler, params);
        timeout = getDoubleParam("timeout", 5.0);
    }

    /**
     * Returns the value's toString, or null when the key is absent or maps to null.
     */
    private String getConfigString(Map<Object, Object> configValues, String key) {
        Object obj = configValues.get(key);
        return obj == null ? null : obj.toString();
    }

    @Override
    public void doSendRequestWithCallback(final Map<Object, Object> config, final Function callback) throws IOException {
        // Built here, on the caller's thread, so a missing method or a malformed URL throws to the
        // script before anything is queued.
        final HttpRequest request = new HttpRequest(config);
        final URL url = request.getUrl();

        executor.submit(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection con = null;
                try {
                    // con is set before the write, so a failure while writing still reaches
                    // handleResponse below. Only a failure in openConnection itself leaves con
                    // null and skips the callback.
                    con = (HttpURLConnection) url.openConnection();
                    con.setConnectTimeout(toMillis(timeout));
                    con.setReadTimeout(toMillis(timeout));
                    writeRequest(con, request.getMethod(), request.getHeaders(), request.getBody());
                } catch (IOException e) {
                    logger.error("Error sending request to {}", url, e);
                }
                if (con != null) {
                    try {
                        handleResponse(con, callback);
                    } catch (IOException e) {
                        logger.error("Error handling response for {}", url, e);
                        handler.onResponseError(null, null);
                    }
                }
            }
        });
    }

    private URL buildUrl(HashMap<Object, Object> config) throws MalformedURLException {
        String baseUrl = getConfigString(config, "base_url");
        if (baseUrl == null) {
            baseUrl = getConfigString(config, "url");
        }
        String relativeUrl = getConfigString(config, "relative_url");
        String url = relativeUrl == null ? baseUrl : (baseUrl + relativeUrl);

        return new URL(url);
    }

    private void writeRequest(HttpURLConnection con, String method, Map<Object, Object> headers, String body) throws IOException {
        // The method is upper-cased, so a script may pass "get" or "post". Header keys and values
        // are sent in their toString form.
        con.setRequestMethod(method.toUpperCase());
        if (headers != null) {
            for (Object key : headers.keySet()) {
                Object value = headers.get(key);
                con.setRequestProperty(key.toString(),
                        value == null ? null : value.toString());
            }
        }
        // Fixed-length mode counts bytes from getBytes in the platform default charset, not
        // characters; under UTF-8, "é" counts as 2. This mode must be set before getOutputStream
        // is called.
        if (body != null) {
            con.setDoOutput(true);
            con.setFixedLengthStreamingMode(body.getBytes().length);
            OutputStream os = con.getOutputStream();
            os.write(body.getBytes());
            os.flush();
            os.close();
        }
    }

    private void handleResponse(HttpURLConnection con, Function callback) throws IOException {
        // Rhino contexts are per thread, so this pool thread enters its own before any callback
        // runs and exits it in the finally.
        context = Context.enter();
        scope = context.initStandardObjects();
        int statusCode = 0;
        try {
            statusCode = con.getResponseCode();
            // Only 200 counts as success; 204 or 301, for example, take the failure path.
            if (statusCode == 200) {
                handleSuccess(con, callback);
            } else {
                handleFailure(con, callback);
            }
        } catch (Throwable t) {
            logger.error("Error while sending HTTP request: {}.", statusCode, t);
            handleFailure(con, callback);
        } finally {
            try {
                Context.exit();
            } catch (IllegalStateException e) {
                // nothing
            }
            // Releases this request's connection; the next call opens a fresh one.
            con.disconnect();
        }
    }

    private void handleSuccess(HttpURLConnection con, Function callback) throws IOException {
        invokeCallback(callback, readResponseBody(con), createResponse(false, con.getResponseCode()));
    }

    private void handleFailure(HttpURLConnection con, Function callback) throws IOException {
        // getErrorStream yields null when the server sent no error data, so errorBody may be null.
        // The failure response is built with -1 rather than the real status code.
        String errorBody =  con == null ? null : readErrorBody(con);
        try {
            invokeCallback(callback, errorBody, createResponse(true, -1));
        } catch (org.b.c e) {
            logger.error("Error building response", e);
        }
    }

    private String readResponseBody(HttpURLConnection con) throws IOException {
        return readStream(con.getInputStream());
    }

    private String readErrorBody(HttpURLConnection con) throws IOException {
        return readStream(con.getErrorStream());
    }

    /**
     * Reads 4096-character chunks until end of stream, using the platform default charset. A null
     * stream, as getErrorStream may give, returns null rather than an empty string.
     */
    private String readStream(InputStream stream) throws IOException {
        if (stream != null) {
            BufferedReader in = new BufferedReader(new InputStreamReader(stream));
            char[] buffer = new char[4096];
            int read;
            StringBuilder content = new StringBuilder();
            while ((read = in.read(buffer)) != -1) {
                content.append(buffer, 0, read);
            }
            return content.toString();
        } else {
            return null;
        }
    }

    /**
     * Nothing to release here, because each request opens and disconnects its own connection.
     */
    @Override
    public void disconnect() {

    }

    private class HttpRequest {
        private String method;
        private URL url;
        private String body;
        private Map<Object, Object> headers;

        /**
         * Merges the per-call map with the channel's params via mergeParams, then requires
         * "method". "header" must hold a Map, since it is cast to one.
         */
        private HttpRequest(Map<Object, Object> map) throws IOException {
            HashMap<Object, Object> config = mergeParams(map);
            method = getConfigString(config, "method");
            if (method == null) {
                logger.error("Method is null");
                throw new java.io.IOException("Method is null");
            }

            url = buildUrl(config);
            body = getConfigString(config, "body");
            headers = (Map<Object, Object>) config.get("header");

            logger.debug("Sending HTTP {} request to {}", method.toUpperCase(), url);
        }

        String getMethod() {
            return method;
        }

        public URL getUrl() {
            return url;
        }

        String getBody() {
            return body;
        }

        public Map<Object, Object> getHeaders() {
            return headers;
        }
    }
}
