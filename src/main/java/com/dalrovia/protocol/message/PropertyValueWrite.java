/*
 * Validates a property value write with header 03 D7; it is laid out like a property value
 * response.
 */
package com.dalrovia.protocol.message;

import com.dalrovia.codec.Hex;
import com.dalrovia.knx.KnxException;
import com.dalrovia.knx.frame.Apdu;

public final class PropertyValueWrite extends Apdu {

  public static PropertyValueWrite parse(byte... bytes) {

    // The length must exceed six, so at least one data byte follows the start index; a bare
    // six-byte header throws KnxException.
    if (bytes.length <= 6 || bytes[0] != 0x03 || bytes[1] != (byte) 0xD7) {
      throw new KnxException("Invalid PropertyValueWrite: " + Hex.format(bytes));
    }
    return new PropertyValueWrite(bytes);
  }

  private PropertyValueWrite(byte... bytes) {
    super(bytes);
  }

  public int getObjectIndex() {
    return 0xFF & data[2];
  }

  public int getPropertyId() {
    return 0xFF & data[3];
  }

  public int getNoElems() {
    return (0xF0 & data[4]) >>> 4;
  }

  public int getStartIndex() {
    return ((0xF & data[4]) << 8) + (0xFF & data[5]);
  }

  public String toString() {
    return "[PropertyValueWrite objIdx:" + getObjectIndex() + ", propertyId:" + getPropertyId() + ", noElems:" + getNoElems() + ", startIdx:" + getStartIndex() + ", data:" + Hex.format(data, 6, data.length) + "]";
  }
}
