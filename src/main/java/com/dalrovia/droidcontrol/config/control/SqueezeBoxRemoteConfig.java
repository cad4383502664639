/*
 * Holds the host, port, user name and password a SqueezeBox remote control uses, next to the id
 * and label kept by its superclass. The values are set once in the constructor and only read
 * afterwards.
 */
package com.dalrovia.droidcontrol.config.control;

import com.dalrovia.droidcontrol.config.LocalizedString;

/**
 * Config entry for {@link ControlType#SQUEEZE_BOX_REMOTE}: the server the remote talks to.
 */
public class SqueezeBoxRemoteConfig extends StatelessControlConfig {

    private final String host;
    private final int port;
    private final String userName;
    private final String password;

    public SqueezeBoxRemoteConfig(String id, LocalizedString label, String host, int port, String userName, String password) {
        super(id, label);
        this.host = host;
        this.port = port;
        this.userName = userName;
        this.password = password;
    }

    @Override
    public ControlType getControlType() {
        return ControlType.SQUEEZE_BOX_REMOTE;
    }

    @Override
    public <V> V accept(ControlVisitor<V> visitor) {
        // Passing this instance calls the visitor's visit overload for this class.
        return visitor.visit(this);
    }

    @Override
    public String toString() {
        // Prefixes the superclass text, so the user name and password are not part of it.
        return "SqueezeBox remote " + super.toString();
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }
}
