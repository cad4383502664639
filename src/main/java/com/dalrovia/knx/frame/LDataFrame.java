/*
 * Models an L_Data cEMI message, whose info element holds two control bytes, the source and
 * destination addresses and the transport PDU. readInfo decodes that element and splits the
 * control bytes into flags, priority, hop count and the extended frame format nibble. write
 * rebuilds the control bytes from those fields and takes the group-addressing bit from the
 * destination's type. Builder supplies defaults for outgoing request or indication frames and
 * always attaches an empty payload.
 */
package com.dalrovia.knx.frame;

import com.dalrovia.knx.CemiMessageCode;
import com.dalrovia.knx.GroupAddress;
import com.dalrovia.knx.IndividualAddress;
import com.dalrovia.knx.KnxAddress;
import com.dalrovia.knx.PacketReader;
import com.dalrovia.knx.PacketWriter;

public class LDataFrame extends CemiMessage<LDataFrame.ControlInfo> {

    /**
     * Immutable once built; both constructors fill every field, one from raw control bytes and one
     * from a Builder.
     */
    public static final class ControlInfo extends CemiInfo {

        private final boolean standardFrame;
        private final boolean notRepeated;
        private final boolean broadcast;
        private final Priority priority;
        private final boolean ack;
        private final boolean confirm;
        private final int hopCount;
        private final int extendedFrameFormat;
        private final IndividualAddress sourceAddress;
        private final KnxAddress destinationAddress;
        private final TransportPdu tpdu;

        public ControlInfo(int ctrl1, int ctrl2, IndividualAddress sourceAddress, KnxAddress destinationAddress, TransportPdu tpdu) {
            // Bit 0x40 of ctrl1 is not read, so write always sends it as zero. Example: ctrl1 0xBC
            // decodes to standard, not repeated, broadcast, priority value 3 (LOW), no ack and no
            // confirm.
            this.standardFrame = (ctrl1 & 0x80) != 0;
            this.notRepeated = (ctrl1 & 0x20) != 0;
            this.broadcast = (ctrl1 & 0x10) != 0;
            this.priority = Priority.fromValue((ctrl1 >>> 2) & 0b11);
            this.ack = (ctrl1 & 0x02) != 0;
            this.confirm = (ctrl1 & 0x01) != 0;

            // Bit 7 of ctrl2 is not stored; buildControl2 derives it from whether
            // destinationAddress is a GroupAddress. Example: ctrl2 0xD0 gives hop count 5 and
            // extended format 0.
            this.hopCount = (ctrl2 >>> 4) & 0b111;
            this.extendedFrameFormat = ctrl2 & 0x0F;
            this.sourceAddress = sourceAddress;
            this.destinationAddress = destinationAddress;
            this.tpdu = tpdu;
        }

        @Override
        public int size() {
            // The 7 counts the two control bytes and the length byte, plus four for the two
            // addresses.
            return 7 + tpdu.size();
        }

        @Override
        public void write(PacketWriter writer) {
            writer.writeByte(buildControl1());
            writer.writeByte(buildControl2());
            sourceAddress.write(writer);
            destinationAddress.write(writer);
            // The length byte leaves out the first TPDU byte and readInfo adds it back, so a
            // three-byte TPDU is written with length 2.
            writer.writeByte(tpdu.size() - 1);
            tpdu.write(writer);
        }

        /**
         * With the Builder defaults this gives 0x80 | 0x20 | 0x10 | (3 << 2) = 0xBC.
         */
        private int buildControl1() {
            int ctrl1 = (standardFrame ? (1 << 7) : 0) |
                        (notRepeated   ? (1 << 5) : 0) |
                        (broadcast     ? (1 << 4) : 0) |
                        (priority.getValue() << 2) |
                        (ack           ? (1 << 1) : 0) |
                        (confirm       ? 1 : 0);
            return ctrl1;
        }

        /**
         * Fields are ORed together without masking, so hopCount must stay within 0 to 7 and
         * extendedFrameFormat within 0 to 15, or they spill into neighbouring bits. The defaults
         * with a group destination give 0x80 | 0x50 = 0xD0.
         */
        private int buildControl2() {
            int ctrl2 = (destinationAddress instanceof GroupAddress ? 1 << 7 : 0) |
                        (hopCount << 4) | extendedFrameFormat;
            return ctrl2;
        }

        @Override
        public String toString() {
            return "[ctrl1:" + describeFlags() + ", hop:" + hopCount + ", extFF:" + extendedFrameFormat +
                    ", src:" + sourceAddress + ", dst:" + destinationAddress + ", tpdu:" + tpdu + "]";
        }

        /**
         * A letter appears only for each flag that is set, followed by the priority; the Builder
         * defaults print as SNB|LOW.
         */
        private String describeFlags() {
            StringBuilder builder = new StringBuilder();
            if (standardFrame) {
                builder.append('S');
            }
            if (notRepeated) {
                builder.append('N');
            }
            if (broadcast) {
                builder.append('B');
            }
            if (ack) {
                builder.append('A');
            }
            if (confirm) {
                builder.append('C');
            }
            return builder.append('|').append(priority).toString();
        }

        /**
         * Copies the builder's fields without any checks; a null destination or tpdu only fails
         * later, in size or write.
         */
        public ControlInfo(LDataFrame.Builder builder) {
            this.standardFrame = builder.standardFrame;
            this.notRepeated = builder.notRepeated;
            this.broadcast = builder.broadcast;
            this.priority = builder.priority;
            this.ack = builder.ack;
            this.confirm = builder.confirm;
            this.hopCount = builder.hopCount;
            this.extendedFrameFormat = builder.extendedFrameFormat;
            this.sourceAddress = builder.sourceAddress;
            this.destinationAddress = builder.destination;
            this.tpdu = builder.tpdu;
        }

    }

    /**
     * The declaration order differs from the wire values, so encoding here goes through getValue
     * and fromValue, not the ordinal.
     */
    public enum Priority {
        LOW(3),
        NORMAL(1),
        URGENT(2),
        SYSTEM(0);

        private final int value;

        Priority(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Accepts only 0 to 3; ControlInfo always passes a two-bit field, so this exception cannot
         * come from there.
         */
        public static Priority fromValue(int value) {
            Priority result;
            switch (value) {
                case 0:
                    result = SYSTEM;
                    break;
                case 1:
                    result = NORMAL;
                    break;
                case 2:
                    result = URGENT;
                    break;
                case 3:
                    result = LOW;
                    break;
                default:
                    throw new IllegalArgumentException();
            }
            return result;
        }
    }

    /**
     * Fields are public and mutable, so callers can change any of them after forIndication or
     * forRequest and before build. A Builder created with new has no message code until one is
     * assigned.
     */
    public static final class Builder {

        public CemiMessageCode messageCode;
        public boolean standardFrame = true;
        public boolean notRepeated = true;
        public boolean broadcast = true;
        public Priority priority = Priority.LOW;
        public boolean ack = false;
        public boolean confirm = false;
        public int hopCount = 5;
        public int extendedFrameFormat = 0;
        public IndividualAddress sourceAddress = IndividualAddress.ZERO;
        public KnxAddress destination;
        public TransportPdu tpdu;

        public static Builder forIndication(KnxAddress destination, TransportPdu tpdu) {
            Builder builder = new Builder();
            builder.messageCode = CemiMessageCode.L_DATA_IND;
            builder.destination = destination;
            builder.tpdu = tpdu;
            return builder;
        }

        public static Builder forRequest(KnxAddress destination, TransportPdu tpdu) {
            Builder builder = new Builder();
            builder.messageCode = CemiMessageCode.L_DATA_REQ;
            builder.destination = destination;
            builder.tpdu = tpdu;
            return builder;
        }

        public LDataFrame build() {
            // Unlike NULL_DATA, EMPTY_DATA writes a single zero length byte, so a built frame
            // always carries an empty payload field.
            PayloadData payload = PayloadData.EMPTY_DATA;
            ControlInfo info = new ControlInfo(this);
            return new LDataFrame(messageCode, payload, info);
        }

    }

    /**
     * Reads in wire order: ctrl1, ctrl2, source, destination, length and the TPDU; bit 7 of ctrl2
     * decides how the destination is read.
     */
    public static ControlInfo readInfo(PacketReader reader) {
        int ctrl1 = reader.readByte();
        int ctrl2 = reader.readByte();
        boolean groupAddressing = (ctrl2 & 0x80) != 0;
        IndividualAddress sourceAddress = IndividualAddress.read(reader);
        KnxAddress destAddress = groupAddressing ? GroupAddress.read(reader, true) : IndividualAddress.read(reader);
        int apciLen = reader.readByte();
        // The length byte leaves out the first TPCI/APCI byte, hence the +1; a length of 1 reads
        // two bytes.
        byte[] tpciApciBytes = new byte[apciLen + 1];
        reader.readBytes(tpciApciBytes);
        TransportPdu tpdu = TransportPdu.parse(tpciApciBytes);
        return new ControlInfo(ctrl1, ctrl2, sourceAddress, destAddress, tpdu);
    }

    LDataFrame(CemiMessageCode messageCode, PayloadData payload, ControlInfo info) {
        super(messageCode, payload, info);
    }

    public KnxAddress getDestination() {
        return info.destinationAddress;
    }

    /**
     * For a parsed control TPDU this returns null, because TransportPdu.parse attaches no Apdu to
     * those.
     */
    public Apdu getApdu() {
        return info.tpdu.getApdu();
    }

}
