/*
 * Holds one header line's name and value; toString rejoins them with a colon and space.
 */
package com.dalrovia.droidcontrol.i;

final class Header {
    public final String name;

    public final String value;

    public Header(String inName, String inValue) {
        name = inName;
        value = inValue;
    }

    @Override
    public String toString() {
        return name + ": " + value;
    }
}
