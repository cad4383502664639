package com.dalrovia.droidcontrol.activity;

import com.dalrovia.droidcontrol.task.TaskCallbacks;

/**
 * Looks up values given as strings.
 */
public interface RoomValueLookup {
    /** Returns the task callbacks for the given value. */
    public TaskCallbacks<?> lookupValue(String value);
}
