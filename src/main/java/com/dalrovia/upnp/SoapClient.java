/*
 * Sends one UpnpCommand as a SOAP call over HTTP to a fixed host and returns the body of the
 * response envelope. execute builds a transport from the host and the command's control path, then
 * calls with the command's SOAP action and the headers from buildHeaders. It prints the raw
 * request and response to standard output whether the call succeeds or fails.
 */
package com.dalrovia.upnp;

import com.dalrovia.upnp.command.UpnpCommand;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class SoapClient {

    private HttpTransportSE client;
    private String host;

    public SoapClient(String host) {
        this.host = host;
    }

    public Object execute(UpnpCommand command) throws IOException {

        // A new transport is created on every call, so the field only holds the most recent one.
        // 5000 is the timeout in milliseconds.
        client = new HttpTransportSE("http://" + this.host + command.getControlPath(), 5000);
        // Debug mode is what fills requestDump and responseDump, which the finally block prints.
        client.debug = true;

        SoapSerializationEnvelope command1 = command.getCommand();

        try {
            client.call(command.getSoapAction(), command1, buildHeaders(command));
            return command1.getResponse();
        } catch (SoapFault soapFault) {
            System.out.println("Soap fault: " + soapFault);
            // SoapFault is an IOException, so rethrowing it fits the method signature.
            throw soapFault;
        } finally {
            System.out.println(client.requestDump);
            System.out.println(client.responseDump);
            System.out.println("----------------------");
        }

    }

    private List<HeaderProperty> buildHeaders(UpnpCommand command) {
        ArrayList<HeaderProperty> headers = new ArrayList<HeaderProperty>();
        headers.add(new HeaderProperty("SOAPAction", command.getSoapAction()));
        headers.add(new HeaderProperty("Accept-Encoding", "gzip"));
        headers.add(new HeaderProperty("Host", this.host));
        return headers;
    }

}
