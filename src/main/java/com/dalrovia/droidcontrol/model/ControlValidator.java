/*
 * Indexes a profile's controls by id once, then lets rule checks demand that a referenced control
 * exists and is of an accepted config class, signalling any failure with RuleException.
 */
package com.dalrovia.droidcontrol.model;

import com.dalrovia.droidcontrol.config.Profile;
import com.dalrovia.droidcontrol.config.control.ControlConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Validates rules against controls.
 */
public class ControlValidator {

    private final Map<String, ControlConfig> controls = new HashMap<>();

    public ControlValidator(Profile profile) {
        for (ControlConfig control : profile.getControls()) {
            // Controls sharing an id leave only the last one in the map.
            this.controls.put(control.getId(), control);
        }
    }

    public void requireControlType(String controlId, Class<? extends ControlConfig> type) throws RuleException {
        ControlConfig control = controls.get(controlId);
        if (control == null) {
            throw new RuleException("Unknown control: " + controlId);
        }
        if (!type.isInstance(control)) {
            throw new RuleException("Not a " + type + ": " + controlId);
        }
    }

    public void requireAnyControlType(String controlId, Class<?>[] classes) throws RuleException {
        ControlConfig control = controls.get(controlId);
        if (control == null) {
            throw new RuleException("Unknown control: " + controlId);
        }
        for (Class<?> clazz : classes) {
            // asSubclass throws ClassCastException for an entry that is not a ControlConfig
            // subtype, if the loop reaches it before a match.
            if (clazz.asSubclass(ControlConfig.class).isInstance(control)) {
                return;
            }
        }
        // Also reached with an empty array, so no classes means every known control fails.
        throw new RuleException("Not a valid control config: " + controlId);
    }
}
