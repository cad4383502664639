package com.dalrovia.droidcontrol.transfer;

import com.dalrovia.droidcontrol.config.device.DeviceInfo;

/**
 * Finds devices on the local network and reports them to its listeners.
 */
public interface ServiceDiscovery {

    interface Listener {
        void onDeviceAdded(DeviceInfo device);

        void onDeviceRemoved(DeviceInfo device);
    }

    void addListener(Listener listener);

    void removeListener(Listener listener);

    void start();
}
