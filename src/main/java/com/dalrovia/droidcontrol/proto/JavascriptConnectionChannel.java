/*
 * Base class for script-driven channels. It gathers driver and connection parameters into one map
 * and picks an HTTP, UDP, TCP or WebSocket channel from the 'protocol' entry. It spaces out
 * requests before handing them to the subclass. Responses go back into the script through
 * invokeCallback, using either the per-request function or a single global one, chosen by the
 * usesGlobalCallback parameter.
 */
package com.dalrovia.droidcontrol.proto;

import com.dalrovia.droidcontrol.config.DriverParameter;
import com.dalrovia.droidcontrol.config.JavascriptDriver;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.b.d;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptableObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class JavascriptConnectionChannel
{
    private final static Logger logger = LoggerFactory.getLogger("JSConnectionChannel");
    protected final JavascriptDriver config;
    protected final JavascriptConnectionHandler handler;
    protected final boolean usesGlobalCallback;
    protected final Map<Object, Object> params = new HashMap<>();
    protected ScriptableObject scope;
    protected Context context;
    /**
     * Set through setGlobalCallback; used only when the per-request callback is absent or
     * usesGlobalCallback is true.
     */
    Function globalCallback = null;
    /**
     * System time of the last request start; zero means there has been no request yet, so the
     * first one is never delayed.
     */
    private long lastRequestTime = 0;

    JavascriptConnectionChannel(JavascriptDriver config, JavascriptConnectionHandler handler,
                                Map<Object, Object> connectionParams)
    {
        this.config = config;
        this.handler = handler;

        // Add all parameters from the driver, then all from the given map. The given ones
        // will override any from the driver if they have the same names.
        HashMap<String, DriverParameter> driverParams = config.getParameters();
        for (String key : driverParams.keySet())
        {
            // Driver parameters contribute their value.
            params.put(key, driverParams.get(key).getValue());
        }

        this.params.putAll(connectionParams);

        Object o = params.get("usesGlobalCallback");
        // If present, the value must be a Boolean; any other type fails the cast with
        // ClassCastException.
        usesGlobalCallback = o != null && (Boolean) o;
    }

    /**
     * parameters must be a Map with a 'protocol' string, matched without regard to case, so 'TCP'
     * and 'tcp' both give a TCP channel. A missing or unknown protocol throws
     * IllegalArgumentException.
     */
    static JavascriptConnectionChannel create(JavascriptDriver config,
                                              JavascriptConnectionHandler javascriptConnectionHandler,
                                              Object parameters)
    {
        Map<Object, Object> map = (Map<Object, Object>) parameters;
        String protocol = (String) map.get("protocol");
        if (protocol == null)
            throw new IllegalArgumentException("Protocol is null");

        JavascriptConnectionChannel channel;
        switch (protocol.toLowerCase())
        {
            case "http":
                channel = new JavascriptConnectionHttpChannel(config, javascriptConnectionHandler, map);
                break;
            case "udp":
                channel = new JavascriptConnectionUdpChannel(config, javascriptConnectionHandler,
                        map);
                break;
            case "tcp":
                channel = new JavascriptConnectionTcpChannel(config, javascriptConnectionHandler,
                        map);
                break;
            case "websocket":
                channel = new JavascriptConnectionWebSocketChannel(config,
                        javascriptConnectionHandler, map);
                break;
            default:
                throw new IllegalArgumentException("Unhandled protocol: " + protocol);
        }
        return channel;
    }

    public void sendRequest(Map<Object, Object> parameters) throws IOException
    {
        sendRequestWithCallback(parameters, null);
    }

    public void sendRequestWithCallback(Map<Object, Object> parameters, Function callback)
            throws IOException
    {
        throttle();
        doSendRequestWithCallback(parameters, callback);
    }

    public abstract void disconnect();

    public abstract void doSendRequestWithCallback(Map<Object, Object> parameters, Function callback)
            throws IOException;

    /**
     * Keeps at least 100 ms between request starts: with the last request at 1000 ms and now at
     * 1040 ms, it sleeps 60 ms. The sleep blocks the caller, and an interrupt only cuts it short.
     */
    private void throttle()
    {
        if (lastRequestTime != 0)
        {
            long elapsed = System.currentTimeMillis() - lastRequestTime;
            if (elapsed < 100)
            {
                try
                {
                    Thread.sleep(100 - elapsed);
                }
                catch (InterruptedException e)
                {
                }
            }
        }
        lastRequestTime = System.currentTimeMillis();
    }

    public void setGlobalCallback(Function globalCallback)
    {
        this.globalCallback = globalCallback;
    }

    /**
     * A per-request callback is used only when usesGlobalCallback is false. Otherwise the global
     * callback runs if both it and context are set. Script errors raised as EcmaError are logged,
     * not rethrown.
     */
    protected void invokeCallback(Function callback, String response, d status)
    {
        // Callbacks receive two arguments: the response and its status.
        final Object[] args = {response, status};

        try
        {
            if (callback != null && !usesGlobalCallback)
            {
                callback.call(context, scope, scope, args);
            }
            else if (globalCallback != null && context != null)
            {
                globalCallback.call(context, scope, scope, args);
            }
            else
                logger.warn("No callback set. Received response: {}\nStatus: {}", response, status);
        }
        catch (EcmaError e)
        {
            logger.warn("Error in callback", e);
        }
    }

    d newErrorResponse()
    {
        return createResponse(false, 200);
    }

    d createResponse(boolean error, int code)
    {
        d response = new d();
        response.a("error", error);
        response.a("code", code);
        return response;
    }

    /**
     * Returns a new map, so neither the channel's params nor the caller's map is changed; per-call
     * entries win over channel entries with the same key.
     */
    protected HashMap<Object, Object> mergeParams(Map<Object, Object> parameters)
    {
        HashMap<Object, Object> map = new HashMap<>();
        map.putAll(this.params);
        if (parameters != null && !parameters.isEmpty())
            map.putAll(parameters);
        return map;
    }

    /**
     * Looks only at the channel params, not per-call ones. A Double is used as is, and a String is
     * parsed, throwing NumberFormatException if it is not a number. Any other type, an Integer for
     * example, throws IllegalArgumentException.
     */
    protected double getDoubleParam(String name, double defaultValue)
    {
        double value;
        Object object = params.get(name);

        if (object != null)
        {
            if (object instanceof Double)
            {
                value = (Double) object;
            }
            else if (object instanceof String)
            {
                value = Double.parseDouble((String) object);
            }
            else
            {
                throw new IllegalArgumentException("Unexpected type for " + name + ": " +
                        object.getClass());
            }
        }
        else
        {
            value = defaultValue;
        }
        return value;
    }

    /**
     * Truncates toward zero: 1.5 s gives 1500 and 0.0004 s gives 0.
     */
    protected int toMillis(double seconds)
    {
        return (int) (1000 * seconds);
    }
}
