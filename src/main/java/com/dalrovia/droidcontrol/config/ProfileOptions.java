/*
 * Holds profile metadata: a language set, a version number and a timestamp, all starting empty or
 * zero until their setters run.
 */
package com.dalrovia.droidcontrol.config;

import java.util.Collections;
import java.util.Set;

public class ProfileOptions {

    /**
     * Starts as an immutable empty set; setLanguages rejects null.
     */
    private Set<Language> languages = Collections.emptySet();
    private int version = 0;
    private long timestamp = 0;

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
    
    /**
     * Keeps the given set itself rather than a copy.
     */
    public void setLanguages(Set<Language> languages) {
        if (languages == null)
            throw new IllegalArgumentException();
        this.languages = languages;
    }
    
    public int getVersion() {
        return version;
    }
    
    public void setVersion(int version) {
        this.version = version;
    }
}
