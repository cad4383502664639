/*
 * Validates a nine-byte property description response with header 03 D9 and decodes the property's
 * writable flag, type, element limit and access levels. Only the three indexes have public
 * getters; the other fields appear only through toString.
 */
package com.dalrovia.protocol.message;

import com.dalrovia.codec.Hex;
import com.dalrovia.knx.KnxException;
import com.dalrovia.knx.frame.Apdu;

public final class PropertyDescriptionResponse extends Apdu {

  private final PropertyDataType dataType;

  public static PropertyDescriptionResponse parse(byte... bytes) {
    if (bytes.length != 9 || bytes[0] != 0x03 || bytes[1] != (byte) 0xD9) {
      throw new KnxException("Invalid PropertyDescriptionResponse: " + Hex.format(bytes));
    }
    return new PropertyDescriptionResponse(bytes);
  }

  private PropertyDescriptionResponse(byte... bytes) {
    super(bytes);
    // The type is resolved during construction, so an unknown six-bit code makes parse throw
    // KnxException. Bit 7 of this byte holds the writable flag, and bit 6 is not read.
    this.dataType = PropertyDataType.fromValue(bytes[5] & 0x3F);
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

  private boolean isWritable() {
    return (data[5] & 0x80) != 0;
  }

  private PropertyDataType getType() {
    return dataType;
  }

  private int getMaxNoElems() {
    // The limit spans twelve bits: the low nibble of byte 6 and all of byte 7, so 0F FF gives
    // 4095.
    return ((0xF & data[6]) << 8) | (0xFF & data[7]);
  }

  private int getReadLevel() {
    // Byte 8 packs the read level in its high nibble and the write level in its low nibble, so 3F
    // gives read level 3 and write level 15.
    return (0xF0 & data[8]) >>> 4;
  }

  private int getWriteLevel() {
    return 0xF & data[8];
  }

  public String toString() {
    return "[PropertyDescriptionResponse objIdx:" + getObjectIndex() + ", propertyId:" + getPropertyId() + ", propertyIdx:" + getPropertyIndex()
        + ", w:" + isWritable() + ", type:" + getType() + ", maxNoElems:" + getMaxNoElems() + ", readLevel:" + getReadLevel()
        + ", writeLevel:" + getWriteLevel() + "]";
  }
}
