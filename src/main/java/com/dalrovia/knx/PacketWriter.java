/*
 * Appends big-endian fields to a byte array that grows on demand, tracking the next write
 * position. toString shows the written bytes in hex.
 */
package com.dalrovia.knx;

import com.dalrovia.codec.Hex;

public class PacketWriter {
	private int position;
	private byte[] b;

	public PacketWriter() {
		b = new byte[32];
		position = 0;
	}

	public PacketWriter(byte[] bytes, int position) {
		this.b = bytes;
		this.position = position;
	}

	public int getPosition() {
		return position;
	}

	/**
	 * The array can be longer than the data, and growth can replace an array passed to the
	 * constructor. Only bytes before getPosition() are written data.
	 */
	public byte[] getBuffer() {
		return b;
	}

	public PacketWriter writeByte(int i) {
		ensureCapacity(1);
		b[position++] = (byte) i;
		return this;
	}

	public PacketWriter writeBytes(byte[] bytes) {
		ensureCapacity(bytes.length);
		System.arraycopy(bytes, 0, b, position, bytes.length);
		position += bytes.length;
		return this;
	}

	public PacketWriter writeShort(int s) {
		ensureCapacity(2);
		b[position++] = (byte) (s >>> 8);
		b[position++] = (byte) s;
		return this;
	}

	private void ensureCapacity(int byteCount) {
		if (position + byteCount > b.length) {
			// Grows to the larger of double the size or the exact need. At position 30 of 32,
			// adding 40 bytes gives max(64, 72) = 72.
			byte[] newB = new byte[Math.max(b.length * 2, b.length
					+ byteCount)];
			System.arraycopy(b, 0, newB, 0, position);
			b = newB;
		}
	}

	@Override
	public String toString() {
		return Hex.toHexString(b, 0, position);
	}
}
