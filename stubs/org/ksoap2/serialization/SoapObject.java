// Stand-in for ksoap2's org.ksoap2.serialization.SoapObject (not served by a registry): a SOAP element
// (the request's action element, or a structured element of the response) with its named properties.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.SoapEnvelope;

public class SoapObject {
    private final String namespace;
    private final String name;
    private final List<PropertyInfo> properties = new ArrayList<PropertyInfo>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty(PropertyInfo property) {
        properties.add(property);
        return this;
    }

    public int getPropertyCount() {
        return properties.size();
    }

    public Object getProperty(int index) {
        return properties.get(index).getValue();
    }

    /** Writes this element with a prefixed namespace declaration and its properties as child elements. */
    void write(StringBuilder out, String prefix) {
        String tag = namespace == null ? name : prefix + ":" + name;
        out.append('<').append(tag);
        if (namespace != null) {
            out.append(" xmlns:").append(prefix).append("=\"").append(SoapEnvelope.escape(namespace)).append('"');
        }
        out.append('>');
        for (PropertyInfo property : properties) {
            Object value = property.getValue();
            if (value instanceof SoapObject) {
                ((SoapObject) value).write(out, prefix + "0");
            } else {
                out.append('<').append(property.getName()).append('>');
                if (value != null) {
                    out.append(SoapEnvelope.escape(value.toString()));
                }
                out.append("</").append(property.getName()).append('>');
            }
        }
        out.append("</").append(tag).append('>');
    }
}
