// Stand-in for ksoap2's org.ksoap2.serialization.SoapPrimitive (not served by a registry): a text value of a SOAP response.
package org.ksoap2.serialization;

public class SoapPrimitive {
    private final Object value;

    SoapPrimitive(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
