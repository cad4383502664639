package com.dalrovia.connection2;

import com.dalrovia.droidcontrol.config.DeviceControl;

/**
 * Callbacks for changes of the connection state and for read or write failures of single entries.
 */
public interface AddressListener {
    void onNoMoreConnections(String message);
    void onTemporaryFailure(String message);
    void onConnectionLost(String message);
    void onConnectionRestored(String message);
    void onConnecting(String message);
    void onReadError(DeviceControl readConfigEntry);
    void onWriteError(DeviceControl writeConfigEntry);
    void onNoNetwork();
}
