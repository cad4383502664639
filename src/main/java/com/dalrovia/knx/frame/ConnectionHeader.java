/*
 * Abstract element that records which ConnectionType a connection header belongs to, for
 * subclasses to use.
 */
package com.dalrovia.knx.frame;

import com.dalrovia.knx.ConnectionType;

public abstract class ConnectionHeader extends Element {

    protected final ConnectionType connectionType;

    protected ConnectionHeader(ConnectionType connectionType) {
        this.connectionType = connectionType;
    }

}
