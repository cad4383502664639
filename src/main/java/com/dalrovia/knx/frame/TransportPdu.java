/*
 * Wraps a transport PDU's bytes, whose first byte holds the TPCI flags and, for data PDUs, the top
 * APCI bits. parse separates control PDUs, which must be one byte and carry no Apdu, from data
 * PDUs, which get a decoded Apdu. fromApdu goes the other way for unnumbered data. The flag
 * getters read the first byte, so they need a non-empty array.
 */
package com.dalrovia.knx.frame;

import com.dalrovia.knx.KnxException;

public class TransportPdu extends RawBody {

    private static final TransportPdu CONTROL_TPDU_80 = new TransportPdu(new byte[] { (byte) 0b10000000 }, null);
    private static final TransportPdu CONTROL_TPDU_81 = new TransportPdu(new byte[] { (byte) 0b10000001 }, null);

    public static TransportPdu fromApdu(Apdu apdu) {
        byte[] bytes = apdu.data;
        // Only the low two APCI bits may be set in the first byte, so the APDU bytes serve as an
        // unnumbered data TPDU and share the same array.
        if (bytes.length == 0 || (bytes[0] & 0b11111100) != 0) {
            throw new IllegalArgumentException();
        }
        return new TransportPdu(bytes, apdu);
    }

    private final Apdu apdu;

    private TransportPdu(byte[] bytes, Apdu apdu) {
        super(bytes);
        this.apdu = apdu;
    }

    public static TransportPdu parse(byte[] bytes) {
        if (bytes.length == 0) {
            throw new KnxException("TPDU is empty");
        }
        boolean control = ((0xFF & bytes[0]) & 0x80) != 0;
        TransportPdu tpdu;
        if (control) {
            if (bytes.length != 1) {
                throw new KnxException("Control TPDU length > 1: " + bytes.length);
            }
            tpdu = new TransportPdu(bytes, null);
        } else {
            // Masking a clone clears the TPCI bits for Apdu.parse, while the stored bytes keep the
            // sequence number and flags.
            byte[] apduBytes = bytes.clone();
            apduBytes[0] &= 0b11;
            Apdu apdu = Apdu.parse(apduBytes);
            tpdu = new TransportPdu(bytes, apdu);
        }
        return tpdu;
    }

    public boolean isControl() {
        return ((0xFF & data[0]) & 0x80) != 0;
    }

    public boolean isNumbered() {
        return ((0xFF & data[0]) & 0x40) != 0;
    }

    public Apdu getApdu() {
        return apdu;
    }

    public int getSequence() {
        // The sequence number is bits 2 to 5: a first byte of 0x4C gives (0x4C & 0x3C) >> 2 = 3.
        return ((0xFF & data[0]) & 0b00111100) >> 2;
    }

    @Override
    public String toString() {
        boolean apci = !isControl();
        boolean numbered = isNumbered();
        if (apci) {
            return numbered ? "[sequence:" + getSequence() + ", apdu:" + apdu + "]" : apdu.toString();
        } else {
            if (numbered) {
                // Control PDUs use bit 0 to tell ack from nack when numbered, and connect from
                // disconnect when not.
                return ((data[0] & 0b1) == 0) ? "[ack, sequence:" + getSequence() + "]" : "[nack, sequence:" + getSequence() + "]";
            } else {
                return ((data[0] & 0b1) == 0) ? "connect" : "disconnect";
            }
        }
    }
}
