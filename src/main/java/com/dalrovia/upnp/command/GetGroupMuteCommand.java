/*
 * Builds the GetGroupMute request for GroupRenderingControl, asking about instance 0 on the Master
 * channel. The constructor passes the action and control path to UpnpCommand and then calls
 * initialize. initialize runs buildRequest once and stores the request in the command's envelope.
 */
package com.dalrovia.upnp.command;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public class GetGroupMuteCommand extends UpnpCommand {

    public GetGroupMuteCommand(String host) {
        super(host, "GetGroupMute", "/MediaRenderer/GroupRenderingControl/Control");
        initialize();
    }

    @Override
    protected SoapObject buildRequest() {
        String serviceType = "urn:schemas-upnp-org:service:GroupRenderingControl:1";
        SoapObject request = new SoapObject(serviceType, "GetGroupMute");

        PropertyInfo instanceId = new PropertyInfo();
        instanceId.setName("InstanceID");
        instanceId.setValue("0");
        request.addProperty(instanceId);

        PropertyInfo channel = new PropertyInfo();
        channel.setName("Channel");
        channel.setValue("Master");
        request.addProperty(channel);
        return request;
    }

}
