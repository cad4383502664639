/*
 * Validates a six-byte property value read with header 03 D5. It addresses a run of elements by
 * object index, property id, a 4-bit count and a 12-bit start index.
 */
package com.dalrovia.protocol.message;

import com.dalrovia.codec.Hex;
import com.dalrovia.knx.KnxException;
import com.dalrovia.knx.frame.Apdu;

public final class PropertyValueRead extends Apdu {

  public static PropertyValueRead parse(byte... bytes) {

    if (bytes.length != 6 || bytes[0] != 0x03 || bytes[1] != (byte) 0xD5) {
      throw new KnxException("Invalid PropertyValueRead: " + Hex.format(bytes));
    }
    return new PropertyValueRead(bytes);
  }

  private PropertyValueRead(byte... bytes) {
    super(bytes);
  }

  public int getObjectIndex() {
    return 0xFF & data[2];
  }

  public int getPropertyId() {
    return 0xFF & data[3];
  }

  public int getNoElems() {
    // The count and start index share byte 4: bytes 10 01 give one element starting at index 1.
    // The count tops out at 15 and the start index at 4095.
    return (0xF0 & data[4]) >>> 4;
  }

  public int getStartIndex() {
    return ((0xF & data[4]) << 8) + (0xFF & data[5]);
  }

  public String toString() {
    return "[PropertyValueRead objIdx:" + getObjectIndex() + ", propertyId:" + getPropertyId() + ", noElems:" + getNoElems() + ", startIdx:"
        + getStartIndex() + "]";
  }
}
