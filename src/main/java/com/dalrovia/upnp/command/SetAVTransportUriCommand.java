/*
 * Builds a SetAVTransportURI request that points AVTransport instance 0 at the given track URI,
 * paired with a DIDL-Lite metadata string describing an audio broadcast item. The constructor
 * assigns trackUri before calling initialize because initialize calls buildRequest, which reads
 * that field. Swapping the two lines would send a null CurrentURI.
 */
package com.dalrovia.upnp.command;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public class SetAVTransportUriCommand extends UpnpCommand {

    private final String trackUri;

    public SetAVTransportUriCommand(String host, String trackUri) {
        super(host, "SetAVTransportURI", "/MediaRenderer/AVTransport/Control");
        this.trackUri = trackUri;
        initialize();
    }

    /**
     * Although declared below the constructor, this static field is set when the class loads,
     * before any constructor runs. The two %s slots take the fixed arguments at the end, so every
     * instance sends the same title and desc text whatever its trackUri.
     */
    private final static String didlMetadata = String.format("<DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\" " +
            "xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns:r=\"urn:schemas-rinconnetworks-com:metadata-1-0/\" " +
            "xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\"><item id=\"R:0/0/0\" parentID=\"R:0/0\" restricted=\"true\">" +
            "<dc:title>%s</dc:title><upnp:class>object.item.audioItem.audioBroadcast</upnp:class>" +
            "<desc id=\"cdudn\" nameSpace=\"urn:schemas-rinconnetworks-com:metadata-1-0/\">%s</desc>" +
            "</item></DIDL-Lite>", "name", "SA_RINCON65031_");

    @Override
    protected SoapObject buildRequest() {

        String serviceType = "urn:schemas-upnp-org:service:AVTransport:1";
        SoapObject request = new SoapObject(serviceType, "SetAVTransportURI");

        PropertyInfo instanceId = new PropertyInfo();
        instanceId.setName("InstanceID");
        instanceId.setValue("0");
        request.addProperty(instanceId);

        PropertyInfo currentUri = new PropertyInfo();
        currentUri.setName("CurrentURI");
        currentUri.setValue(trackUri);
        request.addProperty(currentUri);

        PropertyInfo currentUriMetaData = new PropertyInfo();
        currentUriMetaData.setName("CurrentURIMetaData");
        currentUriMetaData.setValue(didlMetadata);
        request.addProperty(currentUriMetaData);
        return request;
    }

}
