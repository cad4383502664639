/*
 * Represents a KNXnet/IP packet as a six-byte header followed by a service body, and turns
 * received datagrams into typed frames. read checks the header fields and works out the body
 * length from the total length. It then hands the reader and that length to the parser for the
 * service type, and unsupported types throw. write produces the same header in front of the body,
 * so size() and the written total length always agree.
 */
package com.dalrovia.knx.frame;

import com.dalrovia.e.b.connection.ConnectResponse;
import com.dalrovia.e.b.connection.ConnectionStateResponse;
import com.dalrovia.e.b.connection.DisconnectRequest;
import com.dalrovia.e.b.connection.DisconnectResponse;
import com.dalrovia.e.b.routing.RoutingIndication;
import com.dalrovia.e.b.tunnel.TunnelingAck;
import com.dalrovia.e.b.tunnel.TunnelingRequest;
import com.dalrovia.knx.KnxException;
import com.dalrovia.knx.PacketReader;
import com.dalrovia.knx.PacketWriter;
import com.dalrovia.knx.ServiceType;

import java.net.DatagramPacket;

public class NetIpFrame<M extends ServiceBody> extends Element {

    protected final ServiceType serviceType;
    protected final M body;

    public NetIpFrame(ServiceType serviceType, M body) {
        this.serviceType = serviceType;
        this.body = body;
    }

    @Override
    public int size() {
        return 6 + body.size();
    }

    @Override
    public void write(PacketWriter writer) {
        // The header is the header length 6, the version 0x10, a two-byte service type and a
        // two-byte total length that includes these six bytes.
        writer.writeByte(6);
        writer.writeByte(0x10); // version
        writer.writeShort(serviceType.getValue());
        // Example: a 14-byte body gives a total length of 20.
        writer.writeShort(6 + body.size());
        body.write(writer);
    }

    public static NetIpFrame<?> readDatagram(DatagramPacket datagram) {
        return read(new PacketReader(datagram));
    }

    /**
     * The reader must start at the header; after the checks it sits at the start of the body.
     */
    public static NetIpFrame<?> read(PacketReader reader) {
        if (reader.remaining() < 6) {
            throw new KnxException("no header");
        }
        int size = reader.readByte();
        if (size != 6) {
            throw new KnxException("invalid header size");
        }
        int version = reader.readByte();
        if (version != 0x10) {
            throw new KnxException("invalid KNX net/IP version");
        }
        ServiceType type = ServiceType.fromValue(reader.readShort());
        // The total length includes the header, so 0x0015 (21) leaves a 15-byte body; a value
        // below 6 is rejected next.
        size = reader.readShort() - 6;
        if (size < 0) {
            throw new KnxException("invalid message body size: " + size);
        }
        // Only a shortfall is rejected; any bytes after the declared body are left unread here.
        if (reader.remaining() < size) {
            throw new KnxException("invalid message body size: " + size + " of " + reader.remaining());
        }
        NetIpFrame<?> frame;
        switch (type) {
            case CORE_CONNECT_RESPONSE:
                frame = ConnectResponse.parse(reader, size);
                break;
            case CORE_CONNECTIONSTATE_RESPONSE:
                frame = ConnectionStateResponse.parse(reader, size);
                break;
            case CORE_DISCONNECT_REQUEST:
                frame = DisconnectRequest.parse(reader, size);
                break;
            case CORE_DISCONNECT_RESPONSE:
                frame = DisconnectResponse.parse(reader, size);
                break;

            case ROUTING_INDICATION:
                frame = RoutingIndication.parse(reader, size);
                break;

            case TUNNELING_REQUEST:
                frame = TunnelingRequest.parse(reader, size);
                break;
            case TUNNELING_ACK:
                frame = TunnelingAck.parse(reader, size);
                break;
            default:
                throw new KnxException("Unsupported service type: 0x" + Integer.toHexString(type.getValue()));
        }
        return frame;
    }

    @Override
    public String toString() {
        return serviceType + ":" + body;
    }
}
