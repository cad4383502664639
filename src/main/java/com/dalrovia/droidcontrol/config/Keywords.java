/*
 * Holds shared constant tables: a read-only set of reserved words, a key array and the ids of
 * built-in profiles.
 */
package com.dalrovia.droidcontrol.config;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class Keywords {

    /**
     * Wrapped as unmodifiable, so add or remove on it throws UnsupportedOperationException.
     */
    public static final Set<String> names = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList("page", "profile", "room", "control", "connection")));

    public static final String[] keys = {"YOUR_KEY_1", "YOUR_KEY_2"};

    /**
     * Ids of the profiles shipped in the app's assets (demoprofiles/).
     */
    public static final String[] BUILT_IN_PROFILES = {"demo", "demo-tiles", "demo-devices"};

}
