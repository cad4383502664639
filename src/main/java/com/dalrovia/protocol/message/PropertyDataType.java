/*
 * Lists the property data type codes and resolves a raw code to its constant. Every code fits in
 * six bits, matching the mask a description response applies before the lookup.
 */
package com.dalrovia.protocol.message;

import com.dalrovia.knx.KnxException;

public enum PropertyDataType {

  CONTROL(0x00),
  CHAR(0x01),
  UNSIGNED_CHAR(0x02),
  INT(0x03),
  UNSIGNED_INT(0x04),
  KNX_FLOAT(0x05),
  DATE(0x06),
  TIME(0x07),
  LONG(0x08),
  UNSIGNED_LONG(0x09),
  FLOAT(0x0A),
  DOUBLE(0x0B),
  CHAR_BLOCK(0x0C),
  POLL_GROUP_SETTINGS(0x0D),
  SHORT_CHAR_BLOCK(0x0E),
  DATE_TIME(0x0F),
  VARIABLE_LENGTH(0x10),
  GENERIC_01(0x11),
  GENERIC_02(0x12),
  GENERIC_03(0x13),
  GENERIC_04(0x14),
  GENERIC_05(0x15),
  GENERIC_06(0x16),
  GENERIC_07(0x17),
  GENERIC_08(0x18),
  GENERIC_09(0x19),
  GENERIC_10(0x1A),
  GENERIC_11(0x1B),
  GENERIC_12(0x1C),
  GENERIC_13(0x1D),
  GENERIC_14(0x1E),
  GENERIC_15(0x1F),
  GENERIC_16(0x20),
  GENERIC_17(0x21),
  GENERIC_18(0x22),
  GENERIC_19(0x23),
  GENERIC_20(0x24),
  UTF_8(0x2F),
  VERSION(0x30),
  ALARM_INFO(0x31),
  BINARY_INFORMATION(0x32),
  BITSET8(0x33),
  BITSET16(0x34),
  ENUM8(0x35),
  SCALING(0x36),
  NE_VL(0x3C),
  NE_FL(0x3D),
  FUNCTION(0x3E),
  ESCAPE(0x3F);

  /**
   * Raw wire code for this constant.
   */
  private final int value;

  /**
   * Searches values() linearly. A code with no constant, such as 0x25 to 0x2E or 0x37 to 0x3B,
   * throws KnxException rather than returning null.
   */
  public static PropertyDataType fromValue(int value) {

    for (PropertyDataType type : values()) {
      if (type.value == value) {
        return type;
      }
    }
    throw new KnxException("Unknown property data type: " + value);
  }

  PropertyDataType(int value) {
    this.value = value;
  }
}
