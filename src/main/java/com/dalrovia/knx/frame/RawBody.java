/*
 * Element whose size and output are exactly the wrapped bytes; the array is not copied, so later
 * changes by a caller show up here.
 */
package com.dalrovia.knx.frame;

import com.dalrovia.knx.PacketWriter;

public class RawBody extends Element {

    protected final byte[] data;

    public RawBody(byte... bytes) {
        this.data = bytes;
    }

    @Override
    public int size() {
        return data.length;
    }

    @Override
    public void write(PacketWriter writer) {
        writer.writeBytes(data);
    }
}
