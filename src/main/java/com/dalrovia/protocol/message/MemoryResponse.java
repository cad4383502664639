/*
 * Validates a memory response of at least four bytes whose byte 1 has top bits 01. It uses the
 * memory read's count and address layout, followed by the returned bytes.
 */
package com.dalrovia.protocol.message;

import com.dalrovia.codec.Hex;
import com.dalrovia.knx.KnxException;
import com.dalrovia.knx.frame.Apdu;

public final class MemoryResponse extends Apdu {

  public static MemoryResponse parse(byte... bytes) {

    if (bytes.length < 4 || bytes[0] != 0x02 || (bytes[1] & 0xC0) != 0x40) {
      throw new KnxException("Invalid MemoryResponse: " + Hex.format(bytes));
    }
    return new MemoryResponse(bytes);
  }

  private MemoryResponse(byte... bytes) {
    super(bytes);
  }

  public int getNumber() {
    return 0x3F & data[1];
  }

  public int getAddress() {
    return ((0xFF & data[2]) << 8) + (0xFF & data[3]);
  }

  public String toString() {
    // Data runs from index 4 to the end, so a four-byte response prints an empty data section.
    return "[MemoryResponse number:" + getNumber() + ", address:0x" + Integer.toHexString(getAddress()) + ", data:" + Hex.format(data, 4, data.length) + "]";
  }
}
