/*
 * Validates a memory write whose byte 1 has top bits 10; it is laid out like a memory response.
 */
package com.dalrovia.protocol.message;

import com.dalrovia.codec.Hex;
import com.dalrovia.knx.KnxException;
import com.dalrovia.knx.frame.Apdu;

public final class MemoryWrite extends Apdu {

  public static MemoryWrite parse(byte... bytes) {

    // The strict greater-than-four check requires at least one data byte after the address,
    // whereas a response is valid with only four bytes.
    if (bytes.length <= 4 || bytes[0] != 0x02 || (bytes[1] & 0xC0) != 0x80) {
      throw new KnxException("Invalid MemoryWrite: " + Hex.format(bytes));
    }
    return new MemoryWrite(bytes);
  }

  private MemoryWrite(byte... bytes) {
    super(bytes);
  }

  public int getNumber() {
    return 0x3F & data[1];
  }

  public int getAddress() {
    return ((0xFF & data[2]) << 8) + (0xFF & data[3]);
  }

  public String toString() {
    return "[MemoryWrite number:" + getNumber() + ", address:0x" + Integer.toHexString(getAddress()) + ", data:" + Hex.format(data, 4, data.length) + "]";
  }
}
