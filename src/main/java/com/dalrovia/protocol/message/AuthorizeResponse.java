/*
 * Validates a three-byte authorize response with header 03 D2 and reads its level from the last
 * byte.
 */
package com.dalrovia.protocol.message;

import com.dalrovia.codec.Hex;
import com.dalrovia.knx.KnxException;
import com.dalrovia.knx.frame.Apdu;

public class AuthorizeResponse extends Apdu {

  public static AuthorizeResponse parse(byte... bytes) {
    if (bytes.length != 3 || bytes[0] != 0x03 || bytes[1] != (byte) 0xD2) {
      throw new KnxException("Invalid AuthorizeResponse: " + Hex.format(bytes));
    }
    return new AuthorizeResponse(bytes);
  }

  private AuthorizeResponse(byte... bytes) {
    super(bytes);
  }

  public int getLevel() {
    // The mask keeps the level unsigned, from 0 to 255, so byte FF reads as 255 and not -1.
    return 0xFF & data[2];
  }

  public String toString() {
    return "[AuthorizeResponse level:" + getLevel() + "]";
  }
}
