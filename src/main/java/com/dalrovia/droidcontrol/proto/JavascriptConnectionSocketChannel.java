package com.dalrovia.droidcontrol.proto;

import com.dalrovia.droidcontrol.config.JavascriptDriver;

import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class JavascriptConnectionSocketChannel extends JavascriptConnectionChannel {
    final ExecutorService executor = Executors.newCachedThreadPool();

    final String host;
    protected final int port;
    protected final String encoding;
    protected final double connectTimeout;
    protected final double requestTimeout;
    protected final double responseTimeout;

    JavascriptConnectionSocketChannel(JavascriptDriver config, JavascriptConnectionHandler connectionHandler, Map<Object, Object> params) {
        super(config, connectionHandler, params);
        Object h = params.get("host");
        host = h == null ? null : h.toString();
        // Scripts give the port as a number (a Double from Rhino) or as a string
        Object p = params.get("port");
        port = p == null ? 80 : p instanceof Number ? ((Number) p).intValue() : Integer.parseInt(p.toString());
        // Without an encoding from the script, text goes over the socket in the platform's default
        Object e = params.get("encoding");
        encoding = e == null ? Charset.defaultCharset().name() : e.toString();
        connectTimeout = getDoubleParam("connectTimeoutInSeconds", 5.0);
        requestTimeout = getDoubleParam("requestTimeoutInSeconds", 5.0);
        responseTimeout = getDoubleParam("responseTimeoutInSeconds", 5.0);
    }
}
