package com.dalrovia.connection2;

import com.dalrovia.droidcontrol.config.DeviceControl;

/**
 * Callbacks for messages at several severities and for read or write failures of single entries.
 */
public interface AddressListener {
    void onStatus(String message);
    void onInfo(String message);
    void onWarning(String message);
    void onFailure(String message);
    void onMessage(String message);
    void onReadError(DeviceControl readConfigEntry);
    void onWriteError(DeviceControl writeConfigEntry);
    void clear();
}
