/*
 * Validates a property value response of at least six bytes with header 03 D6. It uses the
 * property value read's addressing layout, followed by the element data.
 */
package com.dalrovia.protocol.message;

import com.dalrovia.codec.Hex;
import com.dalrovia.knx.KnxException;
import com.dalrovia.knx.frame.Apdu;

public final class PropertyValueResponse extends Apdu {

  public static PropertyValueResponse parse(byte... bytes) {

    if (bytes.length < 6 || bytes[0] != 0x03 || bytes[1] != (byte) 0xD6) {
      throw new KnxException("Invalid PropertyValueResponse: " + Hex.format(bytes));
    }
    return new PropertyValueResponse(bytes);
  }

  private PropertyValueResponse(byte... bytes) {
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
    // Element data runs from index 6 to the end, so a six-byte response shows an empty data
    // section.
    return "[PropertyValueResponse objIdx:" + getObjectIndex() + ", propertyId:" + getPropertyId() + ", noElems:" + getNoElems() + ", startIdx:" + getStartIndex() + ", data:" + Hex.format(data, 6, data.length) + "]";
  }
}
