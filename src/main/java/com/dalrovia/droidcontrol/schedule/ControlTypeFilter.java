/*
 * Returns the profile's controls whose type is in a fixed set, in the profile's own order.
 */
package com.dalrovia.droidcontrol.schedule;

import com.dalrovia.droidcontrol.config.Profile;
import com.dalrovia.droidcontrol.config.control.ControlConfig;
import com.dalrovia.droidcontrol.config.control.ControlType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class ControlTypeFilter {

    private final Profile configs;
    private final HashSet<ControlType> controlTypes;

    public ControlTypeFilter(Profile configs, ControlType ... types) {
        this.configs = configs;
        // Duplicate types collapse in the set; with no types given, filterControls returns an
        // empty list.
        controlTypes = new HashSet<ControlType>(Arrays.asList(types));
    }

    /**
     * Builds a new list on each call, so results do not track later profile changes.
     */
    public List<ControlConfig> filterControls() {

        ArrayList<ControlConfig> results = new ArrayList<ControlConfig>();

        for (ControlConfig config : configs.getControls()) {

            ControlType controlType = config.getControlType();

            if (controlTypes.contains(controlType)) {
                results.add(config);
            }
        }

        return results;
    }

}
