package com.dalrovia.connection2;

import com.dalrovia.droidcontrol.config.DeviceControl;

/**
 * Receives connection state changes and per-address failures; implementations decide how these are
 * presented and when they are removed.
 */
public interface ConnectionErrorHandler {
    void showState(ConnectionState connectionState);

    /**
     * Show an warning about an error reading or writing an address.
     *
     * @param readAddress DeviceControl entry for read address that could not be read or null if no read address is concerned.
     * @param writeAddress DeviceControl entry for write address that could not be written or null if no write address is concerned.
     */
    void showWarning(DeviceControl readAddress, DeviceControl writeAddress);

    void hide();
}
