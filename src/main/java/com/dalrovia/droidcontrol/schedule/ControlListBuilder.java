/*
 * Builds the spinner entries for control selection: the collector's entries first, then any other
 * control of an allowed type, with no note. A null type set skips the type check in the second
 * pass.
 */
package com.dalrovia.droidcontrol.schedule;

import com.dalrovia.droidcontrol.controls.ControlEntry;
import com.dalrovia.droidcontrol.controls.ControlListCollector;
import com.dalrovia.droidcontrol.config.Profile;
import com.dalrovia.droidcontrol.config.control.ControlConfig;
import com.dalrovia.droidcontrol.config.control.ControlType;

import java.util.EnumSet;
import java.util.List;

class ControlListBuilder {

    public static List<ControlEntry> buildControlItems(Profile config, EnumSet<ControlType> controlTypes) {

        // Entries from the collector stay at the front; the loop below appends to this same list.
        List<ControlEntry> items = new ControlListCollector(config, controlTypes).getEntries();
        // add matching controls the collector did not already provide, without a note
        for (ControlConfig control : config.getControls()) {
            if (controlTypes != null && !controlTypes.contains(control.getControlType())) {
                continue;
            }
            if (!containsControl(items, control)) {
                items.add(new ControlEntry(control, null));
            }
        }
        return items;
    }

    private static boolean containsControl(List<ControlEntry> items, ControlConfig control) {
        for (ControlEntry entry : items) {
            // Matched by reference, so two distinct config objects with the same id would both
            // appear.
            if (entry.getControl() == control) {
                return true;
            }
        }
        return false;
    }

}
