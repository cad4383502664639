/*
 * Validates a four-byte memory read: the first byte is 02 and the top bits of byte 1 are zero. A
 * byte count sits in byte 1's low six bits and a 16-bit address in bytes 2 and 3.
 */
package com.dalrovia.protocol.message;

import com.dalrovia.codec.Hex;
import com.dalrovia.knx.KnxException;
import com.dalrovia.knx.frame.Apdu;

public final class MemoryRead extends Apdu {

  public static MemoryRead parse(byte... bytes) {

    if (bytes.length != 4 || bytes[0] != 0x02 || (bytes[1] & 0xC0) != 0x00) {
      throw new KnxException("Invalid MemoryRead: " + Hex.format(bytes));
    }
    return new MemoryRead(bytes);
  }

  private MemoryRead(byte... bytes) {
    super(bytes);
  }

  public int getNumber() {
    return 0x3F & data[1];
  }

  public int getAddress() {
    // Example: 02 05 01 00 gives number 5 and address 0x100; masking both bytes keeps the address
    // between 0 and 65535.
    return ((0xFF & data[2]) << 8) + (0xFF & data[3]);
  }

  public String toString() {
    return "[MemoryRead number:" + getNumber() + ", address:0x" + Integer.toHexString(getAddress()) + "]";
  }
}
