/*
 * Represents an eight-byte host endpoint block: a length byte, a protocol code, four IPv4 address
 * bytes and a two-byte port. Instances built with create always use UDP, while read keeps whatever
 * protocol code it finds on the wire.
 */
package com.dalrovia.knx.frame;

import com.dalrovia.knx.HostProtocol;
import com.dalrovia.knx.KnxException;
import com.dalrovia.knx.PacketReader;
import com.dalrovia.knx.PacketWriter;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

public class HostEndpoint extends Element {

    public static final InetSocketAddress ANY_ADDRESS = new InetSocketAddress("0.0.0.0", 0);
    /**
     * This must come after ANY_ADDRESS because static fields initialise in textual order; if the
     * two were swapped, fromSocketAddress would receive null.
     */
    public static final HostEndpoint ANY_ENDPOINT = fromSocketAddress(ANY_ADDRESS);

    public static HostEndpoint fromSocketAddress(InetSocketAddress socketAddress) {
        return create(socketAddress.getAddress(), socketAddress.getPort());
    }

    /**
     * Only 4-byte addresses pass, so an IPv6 address throws; this matters because write emits the
     * address bytes with no length and size() assumes four.
     */
    public static HostEndpoint create(InetAddress address, int port) {
        if (address.getAddress().length != 4) {
            throw new IllegalArgumentException("not an IPV4 address");
        }
        return new HostEndpoint(HostProtocol.UDP, address, port);
    }

    public static HostEndpoint read(PacketReader reader) {
        // The length byte counts itself, so 1 + 1 + 4 + 2 = 8 is the only accepted value.
        int size = reader.readByte();
        if (size != 8) {
            throw new KnxException("Unexpected length of HPAI");
        }
        HostProtocol protocol = HostProtocol.fromValue(reader.readByte());
        byte[] addr = new byte[4];
        reader.readBytes(addr);
        try {
            InetAddress address = InetAddress.getByAddress(addr);
            int port = reader.readShort();
            return new HostEndpoint(protocol, address, port);
        } catch (UnknownHostException e) {
            throw new KnxException("Error parsing InetAddress from HPAI", e);
        }
    }

    private final HostProtocol protocol;
    private final InetAddress address;
    private final int port;

    private HostEndpoint(HostProtocol protocol, InetAddress address, int port) {
        this.protocol = protocol;
        this.address = address;
        this.port = port;
    }

    @Override
    public int size() {
        return 8;
    }

    @Override
    public void write(PacketWriter writer) {
        // This fixed length byte matches size(); the port goes out as the last two bytes.
        writer.writeByte(8);
        writer.writeByte(protocol.getValue());
        writer.writeBytes(address.getAddress());
        writer.writeShort(port);
    }

    @Override
    public String toString() {
        return protocol.toString() + address + ":" + port;
    }
}
