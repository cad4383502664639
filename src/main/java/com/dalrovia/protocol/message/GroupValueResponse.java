package com.dalrovia.protocol.message;

import com.dalrovia.codec.Hex;
import com.dalrovia.knx.KnxException;

public final class GroupValueResponse extends GroupValue {

  /**
   * Shared responses carrying the one-bit values 0 and 1 in the low bits of byte 1.
   */
  private static final GroupValueResponse ZERO = new GroupValueResponse((byte) 0x00, (byte) 0x40);
  private static final GroupValueResponse ONE = new GroupValueResponse((byte) 0x00, (byte) 0x41);

  public static GroupValueResponse parse(byte... bytes) {

    // Only the header is checked here, which means the first byte must be 00 and byte 1 must have
    // top bits 01; payload length is left to hasValidLength.
    if (bytes.length < 2 || bytes[0] != 0x00 || (bytes[1] & 0xC0) != 0x40) {
      throw new KnxException("Invalid GroupValueResponse: " + Hex.format(bytes));
    }
    return new GroupValueResponse(bytes);
  }

  private GroupValueResponse(byte... bytes) {
    super(bytes);
  }

  public String toString() {
    return "[GroupValueResponse " + toHexString() + "]";
  }
}
