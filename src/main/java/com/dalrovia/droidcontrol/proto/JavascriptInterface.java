/*
 * Exposes the driver's configuration, persistence and connection creation to a script as one
 * object. Configuration values start from the driver's parameter values. setConfigurationValue
 * overrides them and also stores them in the profile's SharedPreferences under the driver id and
 * key. getConfiguration prefers a stored value to the in-memory map. Channel creation, address
 * writes and aborts are forwarded to the handler and listener given to the constructor.
 */
package com.dalrovia.droidcontrol.proto;

import android.content.SharedPreferences;

import com.dalrovia.connection2.NetUtil;
import com.dalrovia.droidcontrol.ProfilePreferences;
import com.dalrovia.droidcontrol.config.DriverParameter;
import com.dalrovia.droidcontrol.config.JavascriptDriver;
import com.dalrovia.droidcontrol.config.Profile;

import java.net.InetAddress;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavascriptInterface {
    private static final Logger logger = LoggerFactory.getLogger("JSInterface");

    /**
     * Seeded by the constructor from the driver parameters' values and updated by
     * setConfigurationValue.
     */
    private final HashMap<String, Object> configValues = new HashMap<>();
    private Profile context;
    private JavascriptConnectionHandler connector;
    private JavascriptDriver config;
    private JavascriptConnectionHandler.JsWriteListener addressListener;

    /**
     * Leaves every field null; the other methods rely on what the four-argument constructor sets.
     */
    public JavascriptInterface() {
    }

    public JavascriptInterface(Profile context, JavascriptConnectionHandler connector,
                               JavascriptDriver config, JavascriptConnectionHandler.JsWriteListener addressListener) {
        this.context = context;
        this.connector = connector;
        this.config = config;
        this.addressListener = addressListener;

        HashMap<String, DriverParameter> parameters = config.getParameters();
        for (String p : parameters.keySet()) {
            configValues.put(p, parameters.get(p).getValue());
        }
    }

    public JavascriptConnectionChannel createChannel(Object params) {
        return JavascriptConnectionChannel.create(config, connector, params);
    }

    public void log(Object msg) {
        logger.debug(msg.toString());
    }

    /**
     * Stored values win, and since preferences hold strings, a value set as 12.0 comes back as
     * "12.0". Without a stored entry the map's value is returned unchanged.
     */
    public Object getConfiguration(String key) {
        Object value = getStoredValue(key);
        if (value == null) {
            value = configValues == null ? null : configValues.get(key);
        } else if (!isNumber(value)) {
            value = value.toString();
        }
        return value;
    }

    private boolean isNumber(Object value) {
        return value instanceof Short || value instanceof Byte ||
                value instanceof Integer || value instanceof Long ||
                value instanceof Float || value instanceof Double;
    }

    private Object getStoredValue(String key) {
        SharedPreferences p = ProfilePreferences.profilePreferences(context);
        // Keys join the driver id and the parameter name, so id "tv" and key "volume" give
        // "tv_volume".
        return p.getString(config.getId() + "_" + key, null);
    }

    public void setConfigurationValue(String key, Object value) {
        configValues.put(key, value);
        storeValue(key, value);
    }

    private void storeValue(String key, Object value) {
        // A null value removes the stored entry, so getConfiguration then falls back to the map,
        // which holds null for that key.
        if (value != null) {
            SharedPreferences p = ProfilePreferences.profilePreferences(context);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            p.edit().putString(config.getId() + "_" + key, value instanceof String ? (String) value : value.toString()).apply();
        } else {
            ProfilePreferences.profilePreferences(context).edit().remove(config.getId() + "_" + key).apply();
        }
    }

    /**
     * Updates the address value.
     * @param addr address as a string
     * @param value value at the address
     */
    public void updateAddressValue(Object addr, Object value) {
        addressListener.write(addr.toString(), value);
    }

    /**
     * Returns the string form of this object as its default value.
     *
     * @param hint ignored
     * @return a default value
     */
    public Object getDefaultValue(Class<?> hint) {
        return toString();
    }

    public String getIPAddress() {
        InetAddress localAddress = NetUtil.getLocalAddress();
        // Null when no local address is found.
        return localAddress == null ? null : localAddress.getHostAddress();
    }

    public void abortConnection() {
        if (connector != null) {
            connector.abort();
        }
    }
}
