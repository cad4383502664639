package com.dalrovia.droidcontrol.config.device;

import java.net.InetSocketAddress;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A device found by service discovery: its name and the socket addresses it announced.
 */
public class DeviceInfo {

    private final String displayName;
    private final Set<InetSocketAddress> addresses;

    public DeviceInfo(String displayName, Set<InetSocketAddress> addresses) {
        this.displayName = displayName;
        this.addresses = new LinkedHashSet<InetSocketAddress>(addresses);
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * The live set: callers remove addresses found unreachable.
     */
    public Set<InetSocketAddress> getAddresses() {
        return addresses;
    }

    /**
     * Devices are the same when their names are, so a lost device matches the one found.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof DeviceInfo && String.valueOf(displayName).equals(String.valueOf(((DeviceInfo) o).displayName));
    }

    @Override
    public int hashCode() {
        return String.valueOf(displayName).hashCode();
    }

    @Override
    public String toString() {
        return displayName + " " + addresses;
    }
}
