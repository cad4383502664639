/*
 * Holds a payload field prefixed by a one-byte length; a null array means the field is absent and
 * writes nothing.
 */
package com.dalrovia.knx.frame;

import com.dalrovia.knx.PacketReader;
import com.dalrovia.knx.PacketWriter;

public class PayloadData extends Element {

    /**
     * NULL_DATA has size 0 and writes nothing, while EMPTY_DATA has size 1 and writes one zero
     * length byte.
     */
    public static final PayloadData NULL_DATA = new PayloadData(null);
    public static final PayloadData EMPTY_DATA = new PayloadData(new byte[0]);

    private final byte[] bytes;

    public PayloadData(byte[] bytes) {
        this.bytes = bytes;
    }

    public static PayloadData read(PacketReader reader) {
        // read always produces a non-null array, so a decoded payload writes back as its length
        // followed by its bytes.
        int payloadLen = reader.readByte();
        byte[] payloadBytes = new byte[payloadLen];
        reader.readBytes(payloadBytes);
        return new PayloadData(payloadBytes);
    }

    @Override
    public int size() {
        return bytes == null ? 0 : 1 + bytes.length;
    }

    @Override
    public void write(PacketWriter writer) {
        if (bytes != null) {
            writer.writeByte(bytes.length);
            writer.writeBytes(bytes);
        }
    }
}
