/*
 * Validates a five-byte property description read with header 03 D8. It exposes the object index,
 * property id and property index, each one unsigned byte from bytes 2 to 4.
 */
package com.dalrovia.protocol.message;

import com.dalrovia.codec.Hex;
import com.dalrovia.knx.KnxException;
import com.dalrovia.knx.frame.Apdu;

public final class PropertyDescriptionRead extends Apdu {

  public static PropertyDescriptionRead parse(byte... bytes) {

    // The length must be exactly five; any other length throws KnxException.
    if (bytes.length != 5 || bytes[0] != 0x03 || bytes[1] != (byte) 0xD8) {
      throw new KnxException("Invalid PropertyDescriptionRead: " + Hex.format(bytes));
    }
    return new PropertyDescriptionRead(bytes);
  }

  private PropertyDescriptionRead(byte... bytes) {
    super(bytes);
  }

  public int getObjectIndex() {
    return 0xFF & data[2];
  }

  public int getPropertyId() {
    return 0xFF & data[3];
  }

  public int getPropertyIndex() {
    return 0xFF & data[4];
  }

  public String toString() {
    return "[PropertyDescriptionRead objIdx:" + getObjectIndex() + ", propertyId:" + getPropertyId() + ", propertyIdx:" + getPropertyIndex() + "]";
  }
}
