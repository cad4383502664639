/*
 * Abstract base for relative group volume changes. Its subclasses only set the sign of the
 * adjustment, and this class sends it as the Adjustment argument of SetRelativeGroupVolume on the
 * Master channel of instance 0. The field is assigned before initialize because initialize calls
 * buildRequest, which reads it.
 */
package com.dalrovia.upnp.command;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public abstract class SetRelativeGroupVolumeCommand extends UpnpCommand {

    private final int adjustment;

    public SetRelativeGroupVolumeCommand(String host, int adjustment) {
        super(host, "SetRelativeGroupVolume", "/MediaRenderer/GroupRenderingControl/Control");
        this.adjustment = adjustment;
        initialize();
    }

    @Override
    protected SoapObject buildRequest() {
        String serviceType = "urn:schemas-upnp-org:service:GroupRenderingControl:1";
        SoapObject request = new SoapObject(serviceType, "SetRelativeGroupVolume");

        PropertyInfo instanceId = new PropertyInfo();
        instanceId.setName("InstanceID");
        instanceId.setValue("0");
        request.addProperty(instanceId);

        PropertyInfo channel = new PropertyInfo();
        channel.setName("Channel");
        channel.setValue("Master");
        request.addProperty(channel);

        PropertyInfo volume = new PropertyInfo();
        volume.setName("Adjustment");
        // The signed value is sent as decimal text; for example, a down step of 5 arrives here as
        // -5 and is sent as "-5".
        volume.setValue(String.valueOf(adjustment));
        request.addProperty(volume);
        return request;
    }

}
