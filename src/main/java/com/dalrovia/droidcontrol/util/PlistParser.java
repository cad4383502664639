/*
 * Reads an XML property list with XmlPullParser and rebuilds it as nested containers: dict
 * elements become org.b.d instances, array elements become org.b.b instances, and leaf elements
 * become strings, numbers, booleans or org.b.b lists of byte values. A stack holds the open
 * containers, and currentKey, currentDict and currentArray mark where the next value goes. Start
 * tags push containers or add values, and dict and array end tags pop. The plist element pushes a
 * root org.b.d with the pending key "plist", so parse returns the value stored under that key.
 */
package com.dalrovia.droidcontrol.util;

import com.dalrovia.util.Base642;

import java.io.EOFException;
import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PlistParser {

    public static org.b.b parseArray ( Reader reader ) throws IOException, org.b.c {
        Object object = parse ( reader ) ;
        // Any other top-level kind, such as a lone dict or string, is rejected.
        if ( ! ( ( object instanceof org.b.b ) ) ) {
            throw new org.b.c ( "Top-level array expected" ) ;
        }
        return ( org.b.b ) object ;
    }

    public static Object parse ( Reader reader ) throws IOException, org.b.c {
        PlistParser parser = new PlistParser () ;
        try {
            parser.parseDocument ( reader ) ;
            // Only the root pushed for plist should remain; an unclosed dict or array leaves more,
            // and a document without plist leaves none.
            if ( parser.stack.size () != 1 ) {
                throw new org.b.c ( "Invalid stack size" ) ;
            }
            return ((org.b.d) parser.stack.get ( 0 )).c("plist");
        } catch ( XmlPullParserException e ) {
            throw (org.b.c) new org.b.c(e.toString()).initCause(e);
        }
    }

    private PlistParser () {
    }

    private void parseDocument ( Reader reader ) throws IOException, org.b.c, XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance () ;
        factory.setNamespaceAware ( false ) ;
        XmlPullParser parser = factory.newPullParser () ;
        // A leading byte order mark (U+FEFF) is removed before the XML parser sees the text.
        parser.setInput ( skipByteOrderMark ( reader ) ) ;
        // Leaf handlers call nextText, which moves the parser onto the matching end tag, so the
        // loop's next() steps past that tag without dispatching it.
        for ( int eventType = parser.getEventType () ; eventType != XmlPullParser.END_DOCUMENT ; eventType = parser.next () ) {
            switch ( eventType ) {
                case XmlPullParser.START_TAG :
                    handleStartElement ( parser , parser.getName () ) ;
                    break ;
                case XmlPullParser.END_TAG :
                    handleEndElement ( parser , parser.getName () ) ;
                    break ;
                default :
            }
        }
    }

    private PushbackReader skipByteOrderMark ( Reader reader ) throws IOException {
        PushbackReader pushbackReader = new PushbackReader ( reader ) ;
        int c = pushbackReader.read () ;
        // Empty input fails here, before any XML parsing.
        if ( c == -1 ) {
            throw new EOFException () ;
        }
        if ( c != 65279 ) {
            pushbackReader.unread ( c ) ;
        }
        return pushbackReader ;
    }

    private void handleStartElement ( XmlPullParser parser , String qName ) throws org.b.c, XmlPullParserException, IOException {
        // Element names match case-insensitively, so "DICT" is handled like "dict".
        if ( qName.equalsIgnoreCase ( "plist" ) ) {
            this.currentKey = "plist" ;
            push ( new org.b.d () ) ;
        } else if ( qName.equalsIgnoreCase ( "key" ) ) {
            this.currentKey = parser.nextText () ;
        } else if ( qName.equalsIgnoreCase ( "dict" ) ) {
            org.b.d newDict = new org.b.d () ;
            // The new container is first stored in its parent, which consumes the pending key, and
            // only then becomes the insertion point.
            addValue ( newDict ) ;
            push ( newDict ) ;
        } else if ( qName.equalsIgnoreCase ( "array" ) ) {
            org.b.b newArray = new org.b.b () ;
            addValue ( newArray ) ;
            push ( newArray ) ;
        } else if ( qName.equalsIgnoreCase ( "string" ) ) {
            addValue ( parser.nextText () ) ;
        } else if ( qName.equalsIgnoreCase ( "integer" ) ) {
            addValue ( parseNumber ( parser.nextText () ) ) ;
        } else if ( qName.equalsIgnoreCase ( "real" ) ) {
            addValue ( parseReal ( parser.nextText () ) ) ;
        } else if ( qName.equalsIgnoreCase ( "data" ) ) {
            addValue ( parseData ( parser.nextText () ) ) ;
        } else if ( qName.equalsIgnoreCase ( "true" ) ) {
            addValue ( Boolean.TRUE ) ;
        } else if ( qName.equalsIgnoreCase ( "false" ) ) {
            addValue ( Boolean.FALSE ) ;
        } else {
            throw new org.b.c ( "Unexpected element: " + qName ) ;
        }
    }

    private Number parseNumber ( String text ) throws org.b.c {
        try {
            // Integer is tried first, so "12" becomes an Integer and "3000000000" a Long; text
            // beyond the long range is an error.
            return Integer.parseInt ( text ) ;
        } catch ( NumberFormatException e ) {
            try {
                return Long.parseLong ( text ) ;
            } catch ( NumberFormatException e2 ) {
                throw new org.b.c ( e2.toString () ) ;
            }
        }
    }

    private Double parseReal ( String text ) throws org.b.c {
        try {
            return Double.parseDouble ( text ) ;
        } catch ( NumberFormatException e ) {
            throw new org.b.c ( e.toString () ) ;
        }
    }

    private org.b.b parseData ( String base64 ) throws org.b.c {
        byte[] data ;
        try {
            data = Base642.decode(base64, 0);
        } catch ( IllegalArgumentException e ) {
            throw (org.b.c) new org.b.c ( "Error parsing base64 encoded data" ).initCause ( e ) ;
        }
        org.b.b jsonArray = new org.b.b () ;
        for ( byte element : data ) {
            // Masking with 255 turns signed bytes into 0 to 255, so byte -1 is stored as 255.
            jsonArray.a ( 255 & element ) ;
        }
        return jsonArray ;
    }

    private void handleEndElement ( XmlPullParser parser , String qName ) throws org.b.c {
        // The plist end tag is not popped, which is what leaves the root as the single stack
        // entry.
        if ( qName.equalsIgnoreCase ( "dict" ) || qName.equalsIgnoreCase ( "array" ) ) {
            pop () ;
        }
    }

    private void push ( Object newContainer ) {
        this.stack.add ( newContainer ) ;
        setContainer ( newContainer ) ;
    }

    private void pop () throws org.b.c {
        if ( this.stack.isEmpty () ) {
            throw new org.b.c ( "Empty stack" ) ;
        }
        this.stack.remove ( this.stack.size () - 1 ) ;
        // Popping the root would leave nothing to insert into, so an extra closing dict or array
        // is reported here.
        if ( this.stack.isEmpty () ) {
            throw new org.b.c ( "Empty stack after pop" ) ;
        }
        setContainer ( this.stack.get ( this.stack.size () - 1 ) ) ;
    }

    /**
     * Exactly one of currentDict and currentArray is non-null after this call.
     */
    private void setContainer ( Object container ) {
        if ( container instanceof org.b.b ) {
            this.currentDict = null ;
            this.currentArray = ( org.b.b ) container ;
        } else if ( container instanceof org.b.d ) {
            this.currentDict = ( org.b.d ) container ;
            this.currentArray = null ;
        } else {
            throw new IllegalStateException () ;
        }
    }

    private void addValue ( Object value ) throws org.b.c {
        if ( this.currentArray != null ) {
            // A key given before an array element is an error, since array items take no keys.
            if ( this.currentKey != null ) {
                throw new org.b.c ( "Unexpected key" ) ;
            }
            this.currentArray.a ( value ) ;
        } else if ( this.currentDict != null ) {
            if ( this.currentKey == null ) {
                throw new org.b.c ( "Missing key" ) ;
            }
            this.currentDict.a ( this.currentKey , value ) ;
            // Clearing the key means each key names one value; a second value without a new key
            // fails as a missing key.
            this.currentKey = null ;
        } else {
            throw new org.b.c ( "Unexpected value " + value ) ;
        }
    }
    private String currentKey ;

    private final ArrayList <Object> stack = new ArrayList <> () ;

    private org.b.b currentArray ;

    private org.b.d currentDict ;
}
