package com.dalrovia.droidcontrol.config;

import java.util.Collections;
import java.util.Set;

public class ProfileOptions {

    /**
     * Starts as an immutable empty set; setDevices rejects null.
     */
    private Set<Language> devices = Collections.emptySet();
    private int version = 0;
    /**
     * Version and timestamp stay 0 until set.
     */
    private long timestamp = 0;

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
    
    public void setDevices(Set<Language> devices) {
        if (devices == null)
            throw new IllegalArgumentException();
        this.devices = devices;
    }
    
    public int getVersion() {
        return version;
    }
    
    public void setVersion(int version) {
        this.version = version;
    }
}
