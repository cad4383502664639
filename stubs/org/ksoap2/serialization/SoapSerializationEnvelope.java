// Stand-in for ksoap2's org.ksoap2.serialization.SoapSerializationEnvelope (not served by a registry):
// writes the outgoing SoapObject into the Body and reads the response Body into SoapObject/SoapPrimitive
// values, or into a SoapFault.
package org.ksoap2.serialization;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SoapSerializationEnvelope extends SoapEnvelope {

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /**
     * The first value of the response element (a SoapPrimitive for a text value), or null when the
     * response carries no values; a received fault is thrown.
     */
    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault) {
            throw (SoapFault) bodyIn;
        }
        if (!(bodyIn instanceof SoapObject)) {
            return null;
        }
        SoapObject response = (SoapObject) bodyIn;
        // When the response element has more than one value, this returns only the first, whereas
        // ksoap2 returns a Vector holding all of them.
        return response.getPropertyCount() == 0 ? null : response.getProperty(0);
    }

    @Override
    protected void writeBody(StringBuilder out) {
        if (bodyOut instanceof SoapObject) {
            ((SoapObject) bodyOut).write(out, "u");
        } else if (bodyOut != null) {
            out.append(escape(bodyOut.toString()));
        }
    }

    @Override
    protected void parseBody(XmlPullParser parser) throws IOException, XmlPullParserException {
        bodyIn = null;
        if (parser.nextTag() != XmlPullParser.START_TAG) {
            return;
        }
        if ("Fault".equals(parser.getName()) && ENV.equals(parser.getNamespace())) {
            bodyIn = readFault(parser);
        } else {
            bodyIn = readElement(parser);
        }
    }

    private static SoapFault readFault(XmlPullParser parser) throws IOException, XmlPullParserException {
        String code = null;
        String string = null;
        String detail = null;
        String actor = null;
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            String name = parser.getName();
            String text = readText(parser);
            if ("faultcode".equals(name)) {
                code = text;
            } else if ("faultstring".equals(name)) {
                string = text;
            } else if ("faultactor".equals(name)) {
                actor = text;
            } else if ("detail".equals(name)) {
                detail = text;
            }
        }
        SoapFault fault = new SoapFault(code, string, detail);
        fault.faultactor = actor;
        return fault;
    }

    /** Reads an element: text only gives a SoapPrimitive, child elements a SoapObject. */
    private static Object readElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Attributes such as xsi:type or xsi:nil are not read here. A nil element therefore
        // becomes a SoapPrimitive with empty text, whereas ksoap2 gives null for it.
        String namespace = parser.getNamespace();
        String name = parser.getName();
        SoapObject object = null;
        StringBuilder text = new StringBuilder();
        while (true) {
            int type = parser.next();
            if (type == XmlPullParser.START_TAG) {
                if (object == null) {
                    object = new SoapObject(namespace, name);
                }
                PropertyInfo property = new PropertyInfo();
                property.setName(parser.getName());
                property.setValue(readElement(parser));
                object.addProperty(property);
            } else if (type == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (type == XmlPullParser.END_TAG) {
                break;
            } else if (type == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("Unexpected end of document", parser, null);
            }
        }
        if (object != null) {
            return object;
        }
        return new SoapPrimitive(text.toString());
    }
}
