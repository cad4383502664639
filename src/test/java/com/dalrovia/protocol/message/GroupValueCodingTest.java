package com.dalrovia.protocol.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dalrovia.knx.DataPointType;
import com.dalrovia.knx.PacketWriter;
import com.dalrovia.knx.frame.Apdu;

import java.util.Arrays;

import org.junit.Test;

/** The value types of the demo profile (DPT 1 switch, DPT 5 8-bit unsigned) as the bus carries them. */
public class GroupValueCodingTest {

    private static byte[] bytes(Apdu apdu) {
        PacketWriter writer = new PacketWriter();
        apdu.write(writer);
        return Arrays.copyOf(writer.getBuffer(), writer.getPosition());
    }

    @Test
    public void writesCarryTheValueAfterTheApci() {
        assertArrayEquals(new byte[] {0x00, (byte) 0x81}, bytes(GroupValueWrite.create(DataPointType.BOOLEAN, true)));
        assertArrayEquals(new byte[] {0x00, (byte) 0x80}, bytes(GroupValueWrite.create(DataPointType.BOOLEAN, 0.0)));
        // Expressions hand on Doubles and Longs: "ctrl:slider 255 * round{1}".
        assertArrayEquals(new byte[] {0x00, (byte) 0x80, (byte) 0xFF}, bytes(GroupValueWrite.create(DataPointType.UNSIGNED_8, 255.0)));
        assertArrayEquals(new byte[] {0x00, (byte) 0x80, (byte) 0x80}, bytes(GroupValueWrite.create(DataPointType.UNSIGNED_8, 128L)));
    }

    @Test
    public void responsesAreReadBackByType() {
        GroupValue on = (GroupValue) Apdu.parse(new byte[] {0x00, 0x41});
        assertEquals(true, on.getValue(DataPointType.BOOLEAN));
        GroupValue level = (GroupValue) Apdu.parse(new byte[] {0x00, 0x40, (byte) 0xC8});
        assertEquals(200, level.getValue(DataPointType.UNSIGNED_8));
        // A response whose length does not fit the address's type is not taken as a value.
        assertFalse(on.hasValidLength(DataPointType.UNSIGNED_8));
    }
}
