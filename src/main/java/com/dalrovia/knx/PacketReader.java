/*
 * Reads big-endian fields in sequence from a received datagram, from index 0 up to the packet's
 * length, advancing one shared offset. readByte and readShort throw KnxException past the end.
 */
package com.dalrovia.knx;

import java.net.DatagramPacket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PacketReader {
	private static final Logger logger = LoggerFactory
			.getLogger("PacketReader");
	private final byte[] data;
	private final int length;
	private int offset;

	public PacketReader(DatagramPacket packet) {
		this.data = packet.getData();
		this.length = packet.getLength();
		this.offset = 0;
	}

	public int remaining() {
		return length - offset;
	}

	public int readByte() {
		if (offset >= length) {
			throw new KnxException("Unexpected EOF reading byte");
		}
		return data[offset++] & 0xff;
	}

	/**
	 * Copies the lesser of the remaining byte count and b.length. When fewer bytes remain, a
	 * warning is logged and the rest of b keeps its earlier contents.
	 */
	public byte[] readBytes(byte[] b) {
		if (offset >= length - (b.length - 1)) {
			logger.warn("Unexpected EOF reading byte array");
		}
		int count = Math.min(length - offset, b.length);
		System.arraycopy(data, offset, b, 0, count);
		offset += count;
		return b;
	}

	public int readShort() {
		if (offset >= length - 1) {
			throw new KnxException("Unexpected EOF reading short");
		}
		// Bytes 0x02, 0x05 give 0x0205.
		int s = (data[offset] & 0xff) << 8 | (data[offset + 1] & 0xff);
		offset += 2;
		return s;
	}
}
