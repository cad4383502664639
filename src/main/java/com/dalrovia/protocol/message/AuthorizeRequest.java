/*
 * Validates and wraps a seven-byte authorize request whose first two bytes are 03 D1, and reads
 * bytes 3 to 6 as a big-endian key.
 */
package com.dalrovia.protocol.message;

import com.dalrovia.codec.Hex;
import com.dalrovia.knx.KnxException;
import com.dalrovia.knx.frame.Apdu;

public final class AuthorizeRequest extends Apdu {

  public static AuthorizeRequest parse(byte... bytes) {

    // Malformed input throws KnxException instead of producing an object; byte 2 is not inspected.
    if (bytes.length != 7 || bytes[0] != 0x03 || bytes[1] != (byte) 0xD1) {
      throw new KnxException("Invalid AuthorizeRequest: " + Hex.format(bytes));
    }
    return new AuthorizeRequest(bytes);
  }

  private AuthorizeRequest(byte... bytes) {
    super(bytes);
  }

  public int getKey() {
    // Example: key bytes 00 00 01 02 give 258, and FF FF FF FF give -1 because the int is signed.
    return ((0xFF & data[3]) << 24) | ((0xFF & data[4]) << 16) | ((0xFF & data[5]) << 8) | (0xFF & data[6]);
  }

  public String toString() {
    return "[AuthorizeRequest key:" + getKey() + "]";
  }
}
