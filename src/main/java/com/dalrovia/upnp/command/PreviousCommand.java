/*
 * Builds the AVTransport Previous request for instance 0 with Speed 1. The constructor passes the
 * action and control path to UpnpCommand and then calls initialize. initialize runs buildRequest a
 * single time and places the request in the command's envelope.
 */
package com.dalrovia.upnp.command;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public class PreviousCommand extends UpnpCommand {

    public PreviousCommand(String host) {
        super(host, "Previous", "/MediaRenderer/AVTransport/Control");
        initialize();
    }

    @Override
    protected SoapObject buildRequest() {
        String serviceType = "urn:schemas-upnp-org:service:AVTransport:1";
        SoapObject request = new SoapObject(serviceType, "Previous");

        PropertyInfo instanceId = new PropertyInfo();
        instanceId.setName("InstanceID");
        instanceId.setValue("0");
        request.addProperty(instanceId);

        PropertyInfo speed = new PropertyInfo();
        speed.setName("Speed");
        speed.setValue("1");
        request.addProperty(speed);
        return request;
    }

}
