/*
 * Holds one device as parsed by PortalClient.parseDevice, set once through the package-private
 * constructor in the order udid, iid, type, name, last registration time. Its natural order
 * compares names ignoring case, so a sorted collection puts alpha before Beta. udid and
 * lastRegistered have no getters and appear only in toString.
 */
package com.dalrovia.droidcontrol.portal;

import java.util.Date;

public class DeviceInfo implements Comparable
{

    private final String udid;
    private final String iid;
    private final String type;
    private final String name;
    private final Date lastRegistered;

    public int compareTo(Object obj)
    {
        return compareName((DeviceInfo)obj);
    }

    DeviceInfo(String s, String s1, String s2, String s3, Date date)
    {
        udid = s;
        iid = s1;
        type = s2;
        name = s3;
        lastRegistered = date;
    }

    public String getIid()
    {
        return iid;
    }

    public String getType()
    {
        return type;
    }

    public String getName()
    {
        return name;
    }

    public String toString()
    {
        return (new StringBuilder()).append("{udid=").append(udid).append(", ").append("iid=").append(iid).append(", ").append("type=").append(type).append(", ").append("name=").append(name).append(", ").append("lastRegistered=").append(lastRegistered).append("}").toString();
    }

    public int compareName(DeviceInfo deviceinfo)
    {
        return name.compareToIgnoreCase(deviceinfo.getName());
    }

}
