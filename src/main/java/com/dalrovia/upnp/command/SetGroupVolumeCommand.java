/*
 * Builds a SetGroupVolume request that sets an absolute group volume on the Master channel of
 * instance 0. The volume is stored before initialize because initialize calls buildRequest, which
 * reads the field. No range check is made, so the int is sent exactly as given.
 */
package com.dalrovia.upnp.command;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public class SetGroupVolumeCommand extends UpnpCommand {

    private final int volume;

    public SetGroupVolumeCommand(String host, int volume) {
        super(host, "SetGroupVolume", "/MediaRenderer/GroupRenderingControl/Control");
        this.volume = volume;
        initialize();
    }

    @Override
    protected SoapObject buildRequest() {
        String serviceType = "urn:schemas-upnp-org:service:GroupRenderingControl:1";
        SoapObject request = new SoapObject(serviceType, "SetGroupVolume");

        PropertyInfo instanceId = new PropertyInfo();
        instanceId.setName("InstanceID");
        instanceId.setValue("0");
        request.addProperty(instanceId);

        PropertyInfo channel = new PropertyInfo();
        channel.setName("Channel");
        channel.setValue("Master");
        request.addProperty(channel);

        PropertyInfo volume = new PropertyInfo();
        volume.setName("DesiredVolume");
        // this.volume is required here because the local PropertyInfo named volume shadows the
        // field. For example, 35 is sent as "35".
        volume.setValue(String.valueOf(this.volume));
        request.addProperty(volume);
        return request;
    }

}
