/*
 * Decodes a connection request info block by dispatching on its connection type. Only tunnel
 * connections have a parser; every other listed type throws a KnxException.
 */
package com.dalrovia.knx.frame;

import com.dalrovia.e.b.tunnel.TunnelConnectionCri;
import com.dalrovia.knx.ConnectionType;
import com.dalrovia.knx.KnxException;
import com.dalrovia.knx.PacketReader;

public abstract class ConnectionRequestInfo extends Element {

    public static ConnectionRequestInfo read(PacketReader reader) {
        // The layout is a length byte that counts itself, then a type byte, then type-specific
        // data, so a tunnel block must declare 1 + 1 + 2 = 4.
        int size = reader.readByte();
        ConnectionType type = ConnectionType.fromValue(reader.readByte());
        ConnectionRequestInfo cri;
        switch (type) {
            case DEVICE_MGMT_CONNECTION:
                throw new KnxException("CRD for " + type + " not yet supported");
            case TUNNEL_CONNECTION:
                // The size is checked before the rest of the block goes to
                // TunnelConnectionCri.parse, so a block with the wrong length fails here.
                if (size != 1 + 1 + 2) {
                    throw new KnxException("Unexpected length of CRD");
                }
                cri = TunnelConnectionCri.parse(reader);
                break;
            case REMLOG_CONNECTION:
                throw new KnxException("CRD for " + type + " not yet supported");
            case REMCONF_CONNECTION:
                throw new KnxException("CRD for " + type + " not yet supported");
            case OBJSVR_CONNECTION:
                throw new KnxException("CRD for " + type + " not yet supported");
            default:
                throw new IllegalStateException();
        }
        return cri;
    }

    protected final ConnectionType connectionType;

    protected ConnectionRequestInfo(ConnectionType connectionType) {
        this.connectionType = connectionType;
    }

}
