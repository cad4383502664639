/*
 * Base for every frame part: subclasses report their encoded length and write themselves, and
 * encode runs write into a fresh PacketWriter.
 */
package com.dalrovia.knx.frame;

import com.dalrovia.knx.PacketWriter;

public abstract class Element {

    public abstract int size();

    public abstract void write(PacketWriter writer);

    public PacketWriter encode() {
        PacketWriter writer = new PacketWriter();
        write(writer);
        return writer;
    }

}
