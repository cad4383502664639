// Stand-in for ksoap2's org.ksoap2.SoapFault (not served by a registry): a SOAP Fault answer, thrown as an IOException.
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {
    public String faultcode;
    public String faultstring;
    public String faultactor;
    public String detail;

    public SoapFault(String faultcode, String faultstring, String detail) {
        super(faultstring);
        this.faultcode = faultcode;
        this.faultstring = faultstring;
        this.detail = detail;
    }

    @Override
    public String getMessage() {
        return faultstring;
    }

    @Override
    public String toString() {
        return "SoapFault - faultcode: '" + faultcode + "' faultstring: '" + faultstring
                + "' faultactor: '" + faultactor + "' detail: " + detail;
    }
}
