// Stand-in for ksoap2's org.ksoap2.serialization.PropertyInfo (not served by a registry): a named value of a SOAP request.
package org.ksoap2.serialization;

public class PropertyInfo {
    private String name;
    private Object value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
