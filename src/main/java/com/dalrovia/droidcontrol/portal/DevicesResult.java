/*
 * Carries the portal status together with the allowed device count and the parsed devices. The
 * one-argument create serves failed calls and gives a count of 0 and an empty set. The constructor
 * wraps the set with Collections.unmodifiableSet, so callers of getDevices cannot add or remove
 * entries through it.
 */
package com.dalrovia.droidcontrol.portal;

import java.util.Collections;
import java.util.Set;

public class DevicesResult extends PortalResult
{

    private final int maxDevices;
    private final Set<DeviceInfo> devices;

    static DevicesResult create(ResultStatus resultstatus)
    {
        return new DevicesResult(resultstatus, 0, Collections.emptySet());
    }

    static DevicesResult create(ResultStatus resultstatus, int i, Set<DeviceInfo> set)
    {
        return new DevicesResult(resultstatus, i, set);
    }

    private DevicesResult(ResultStatus resultstatus, int i, Set<DeviceInfo> set)
    {
        super(resultstatus);
        maxDevices = i;
        devices = Collections.unmodifiableSet(set);
    }

    public int getMaxDevices()
    {
        return maxDevices;
    }

    public Set<DeviceInfo> getDevices()
    {
        return devices;
    }

    public String toString()
    {
        return (new StringBuilder()).append("{status=").append(super.getStatus()).append(", ").append("maxDevices=").append(maxDevices).append(", ").append("devices=").append(devices).append("}").toString();
    }

}
