package com.dalrovia.upnp.command;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public class StopCommand extends UpnpCommand {

    public StopCommand(String host) {
        super(host, "Stop", "/MediaRenderer/AVTransport/Control");
        initialize();
    }

    @Override
    protected SoapObject buildRequest() {
        // InstanceID and Speed are sent as the strings "0" and "1".
        String serviceType = "urn:schemas-upnp-org:service:AVTransport:1";
        SoapObject request = new SoapObject(serviceType, "Stop");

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
