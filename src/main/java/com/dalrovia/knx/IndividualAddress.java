/*
 * Holds an individual address as two bytes: area in the high nibble of the high byte, line in its
 * low nibble, and device in the low byte. Instances come only from read or ZERO.
 */
package com.dalrovia.knx;

public final class IndividualAddress extends KnxAddress {
	public static final IndividualAddress ZERO = new IndividualAddress((short) 0, (short) 0);

	public static IndividualAddress read(PacketReader in) {
		short high = (short) in.readByte();
		short low = (short) in.readByte();
		return new IndividualAddress(high, low);
	}

	private IndividualAddress(short high, short low) {
		super(high, low);
	}

	public short getArea() {
		return (short) ((high & 0xf0) >>> 4);
	}

	public short getLine() {
		return (short) (high & 0xf);
	}

	public short getDevice() {
		return low;
	}

	@Override
	public String toString() {
		// Bytes 0x11, 0x05 print as 1.1.5.
		return getArea() + "." + getLine() + "." + getDevice();
	}
}
