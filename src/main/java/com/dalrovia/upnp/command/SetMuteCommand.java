/*
 * Builds a RenderingControl SetMute request for the Master channel of instance 0. The constructor
 * stores the flag before calling initialize, since initialize runs buildRequest, which reads it.
 */
package com.dalrovia.upnp.command;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public class SetMuteCommand extends UpnpCommand {

    private final boolean mute;

    public SetMuteCommand(String host, boolean mute) {
        super(host, "SetMute", "/MediaRenderer/RenderingControl/Control");
        this.mute = mute;
        initialize();
    }

    @Override
    protected SoapObject buildRequest() {
        String serviceType = "urn:schemas-upnp-org:service:RenderingControl:1";
        SoapObject request = new SoapObject(serviceType, "SetMute");

        PropertyInfo instanceId = new PropertyInfo();
        instanceId.setName("InstanceID");
        instanceId.setValue("0");
        request.addProperty(instanceId);

        PropertyInfo channel = new PropertyInfo();
        channel.setName("Channel");
        channel.setValue("Master");
        request.addProperty(channel);

        PropertyInfo volume = new PropertyInfo();
        volume.setName("DesiredMute");
        // true is sent as "1" and false as "0", the same text MuteStateResponse reads back as
        // muted or not muted.
        volume.setValue(String.valueOf(mute ? 1 : 0));
        request.addProperty(volume);
        return request;
    }

}
