/*
 * Encodes tunneling frames into bytes and parses them back through NetIpFrame.readDatagram. It
 * checks that a group value write keeps its channel, sequence, message code, destination and
 * value, and that a malformed header is refused with KnxException.
 */
package com.dalrovia.knx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.dalrovia.e.b.tunnel.TunnelingRequest;
import com.dalrovia.knx.frame.Apdu;
import com.dalrovia.knx.frame.LDataFrame;
import com.dalrovia.knx.frame.NetIpFrame;
import com.dalrovia.knx.frame.TransportPdu;
import com.dalrovia.protocol.message.GroupValueWrite;

@RunWith(RobolectricTestRunner.class)
public class TunnelingFrameTest {

    /**
     * Writes the frame and wraps only the written part of the buffer, up to the writer's position,
     * as a datagram, so the result tests encoding and parsing together.
     */
    private static NetIpFrame<?> roundTrip(NetIpFrame<?> frame) {
        PacketWriter writer = new PacketWriter();
        frame.write(writer);
        return NetIpFrame.readDatagram(new DatagramPacket(writer.getBuffer(), writer.getPosition()));
    }

    @Test
    public void groupValueWriteSurvivesATunnelingRequest() {
        GroupAddress destination = GroupAddress.parse("1/2/3");
        Apdu apdu = Apdu.createValue(DataPointType.FLOAT_16, 21.5d);
        LDataFrame frame = LDataFrame.Builder.forRequest(destination, TransportPdu.fromApdu(apdu)).build();

        TunnelingRequest read = (TunnelingRequest) roundTrip(TunnelingRequest.create(7, 42, frame));

        assertEquals(7, read.getChannel());
        assertEquals(42, read.getSeq());
        LDataFrame cemi = (LDataFrame) read.getCemi();
        assertEquals(CemiMessageCode.L_DATA_REQ, cemi.getMessageCode());
        assertEquals(0, destination.compareTo(cemi.getDestination()));
        assertTrue(cemi.getApdu() instanceof GroupValueWrite);
        // The value is read back through the same 16-bit float type, with a tolerance of 0.01 for
        // its rounding.
        assertEquals(21.5d, ((Number) ((GroupValueWrite) cemi.getApdu()).getValue(DataPointType.FLOAT_16)).doubleValue(), 0.01);
    }

    @Test(expected = KnxException.class)
    public void headerOfWrongSizeIsRefused() {
        // Six bytes that readDatagram must reject.
        byte[] bytes = {5, 0x10, 0x04, 0x20, 0, 6};
        NetIpFrame.readDatagram(new DatagramPacket(bytes, bytes.length));
    }
}
