/*
 * A Sonos connection whose data is a list of SonosArgument entries kept in the inherited entries
 * list. isLocal treats each entry's name as a host name, and formatEntries prints each entry as
 * name:value or as its serial number.
 */
package com.dalrovia.droidcontrol.config;

import com.dalrovia.droidcontrol.config.util.HostNameFilter;

import java.util.ArrayList;
import java.util.List;

public class SonosAction extends MultiValueDriver {

    public SonosAction(String id, String name, List<SonosArgument> args) {
        // The args are copied into a new ArrayList, so later changes to the caller's list do not
        // reach entries; a null list throws NullPointerException.
        super(ConnectionType.SONOS, id, name, new ArrayList<NamedValue>(args));
    }

    @Override
    public boolean isLocal() {
        // Entries with null names are skipped; the first local name returns true, and an empty
        // list gives false.
        for(NamedValue value: entries)
            if (value.getName() != null && HostNameFilter.isLocalHost(value.getName()))
                return true;
        return false;
    }

    /**
     * Every entry must be a SonosArgument because of the cast. A null or empty name prints the
     * serialNumber instead. ("a",1,"x") and (null,0,"Mute") give "a:1, Mute".
     */
    @Override
    protected String formatEntries() {
        final StringBuilder buf = new StringBuilder();
        for(int i = 0; i < entries.size(); i++){
            SonosArgument item = (SonosArgument) entries.get(i);
            if (item.getName() == null || item.getName().isEmpty())
                buf.append(item.getSerialNumber());
            else
                buf.append(item.getName() + ":" +item.getValue());
            // The separator is added after every entry except the last, so one entry prints with
            // no trailing comma.
            if (i < entries.size()-1)
                buf.append(", ");
        }
        return buf.toString();
    }

    /**
     * Adds a fixed serial number to the name and integer value.
     */
    public static class SonosArgument extends NamedValue {

        private final String serialNumber;

        public SonosArgument(String name, int value, String serialNumber) {
            super(name, value);
            this.serialNumber = serialNumber;
        }

        public String getSerialNumber() {
            return serialNumber;
        }
    }
}
