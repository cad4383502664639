// Stand-in for ksoap2's org.ksoap2.SoapEnvelope (not served by a registry): the SOAP 1.1 envelope,
// written as XML for the request and read back from the response with the platform's XmlPullParser.
package org.ksoap2;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class SoapEnvelope {
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String ENC = "http://schemas.xmlsoap.org/soap/encoding/";

    /** The body to send. */
    public Object bodyOut;
    /** The body received: the response object, or a SoapFault. */
    public Object bodyIn;

    public SoapEnvelope(int version) {
    }

    /** Writes the whole envelope as an XML document. */
    public String write() {
        StringBuilder out = new StringBuilder();
        out.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        out.append("<s:Envelope xmlns:s=\"").append(ENV).append("\" s:encodingStyle=\"").append(ENC).append("\">");
        out.append("<s:Body>");
        writeBody(out);
        out.append("</s:Body>");
        out.append("</s:Envelope>");
        return out.toString();
    }

    protected abstract void writeBody(StringBuilder out);

    /** Reads an envelope; the parser stands before the document start. */
    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        int type = parser.nextTag();
        if (type != XmlPullParser.START_TAG || !"Envelope".equals(parser.getName())) {
            throw new XmlPullParserException("Expected SOAP Envelope, found " + parser.getName(), parser, null);
        }
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            if ("Body".equals(parser.getName())) {
                parseBody(parser);
                return;
            }
            readText(parser);
        }
        throw new XmlPullParserException("SOAP Envelope without Body", parser, null);
    }

    /** Reads the Body element; the parser stands on its start tag. */
    protected abstract void parseBody(XmlPullParser parser) throws IOException, XmlPullParserException;

    /** Reads past an element and returns its text; the parser stands on its start tag. */
    protected static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        StringBuilder text = new StringBuilder();
        int depth = 1;
        while (depth > 0) {
            int type = parser.next();
            if (type == XmlPullParser.START_TAG) {
                depth++;
            } else if (type == XmlPullParser.END_TAG) {
                depth--;
            } else if (type == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (type == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("Unexpected end of document", parser, null);
            }
        }
        return text.toString().trim();
    }

    public static String escape(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '&': out.append("&amp;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
}
