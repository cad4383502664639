/*
 * Base for every UPnP SOAP command. It holds the host, the control path, a quoted SOAPAction
 * derived from them, and an envelope that subclasses fill by calling initialize at the end of
 * their constructors. Because initialize calls the subclass's buildRequest, any field that
 * buildRequest reads must be set first. getCommand refuses to return the envelope until initialize
 * has run.
 */
package com.dalrovia.upnp.command;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;

public abstract class UpnpCommand {

    private SoapSerializationEnvelope command;
    private boolean initialized;
    private String soapAction;
    protected String host;
    private final String controlPath;

    public UpnpCommand(String host, String action, String controlPath) {
        this.host = host;
        // The service is the one the control path names, and the whole is wrapped in quotes, e.g.
        // "SetMute" on "/MediaRenderer/RenderingControl/Control" gives
        // "\"urn:schemas-upnp-org:service:RenderingControl:1#SetMute\"".
        this.soapAction = String.format("\"urn:schemas-upnp-org:service:%s:1#%s\"", controlPath.split("/")[2], action);
        this.controlPath = controlPath;
    }

    protected abstract SoapObject buildRequest();

    protected void initialize() {
        // 110 is ksoap2's version value for SOAP 1.1.
        command = new SoapSerializationEnvelope(110);
        SoapObject request = buildRequest();
        command.setOutputSoapObject(request);
        initialized = true;
    }

    public SoapSerializationEnvelope getCommand() {
        if (initialized == false) {
            throw new IllegalStateException("Command not initialized.");
        }
        return command;
    }

    public String getControlPath() {
        return controlPath;
    }

    public String getSoapAction() {
        return soapAction;
    }
}
