/*
 * Parses and builds group value writes, which carry 10 in the top bits of byte 1. create converts
 * the value to the type's form, encodes it after the 0x80 command byte, and runs the bytes through
 * parse, so built frames face the same header check as received ones. Booleans skip encoding and
 * return one of two shared instances.
 */
package com.dalrovia.protocol.message;

import com.dalrovia.codec.Hex;
import com.dalrovia.knx.DataPointType;
import com.dalrovia.knx.KnxException;
import com.dalrovia.transfer.direction.Direction;

public final class GroupValueWrite extends GroupValue {

  /**
   * Shared one-bit writes: 00 80 carries false and 00 81 carries true.
   */
  private static final GroupValueWrite ZERO = new GroupValueWrite((byte) 0x00, (byte) 0x80);
  private static final GroupValueWrite ONE = new GroupValueWrite((byte) 0x00, (byte) 0x81);

  public static GroupValueWrite parse(byte... bytes) {
    if (bytes.length < 2 || bytes[0] != 0x00 || (bytes[1] & 0xC0) != 0x80) {
      throw new KnxException("Invalid GroupValueWrite: " + Hex.format(bytes));
    }
    return new GroupValueWrite(bytes);
  }

  private GroupValueWrite(byte... bytes) {
    super(bytes);
  }

  /**
   * Example: UNSIGNED_16 with 1000 encodes as 00 80 03 E8. A null or unsuitable value throws
   * IllegalArgumentException, and an unlisted type throws IllegalStateException.
   */
  public static GroupValueWrite create(DataPointType type, Object value) {

    return switch (type) {
      case BOOLEAN -> of(toBoolean(type, value));
      case FLOAT_16 -> parse(encodeFloat16((byte) 0x80, toNumber(type, value)));
      case FLOAT_32 -> parse(encodeFloat32((byte) 0x80, toNumber(type, value)));
      case UNSIGNED_8 -> parse(encodeUnsigned8((byte) 0x80, toNumber(type, value)));
      case SIGNED_8 -> parse(encodeSigned8((byte) 0x80, toNumber(type, value)));
      case CONTROLLED_3 -> parse(encodeControl((byte) 0x80, cast(Direction.class, type, value)));
      case UNSIGNED_16 -> parse(encodeUnsigned16((byte) 0x80, toNumber(type, value)));
      case SIGNED_16 -> parse(encodeSigned16((byte) 0x80, toNumber(type, value)));
      case UNSIGNED_32 -> parse(encodeUnsigned32((byte) 0x80, toNumber(type, value)));
      case SIGNED_32 -> parse(encodeSigned32((byte) 0x80, toNumber(type, value)));
      case FIXED_STRING_14 -> parse(encodeString((byte) 0x80, cast(String.class, type, value)));
      default -> throw new IllegalStateException();
    };
  }

  private static GroupValueWrite of(boolean value) {
    return value ? ONE : ZERO;
  }

  public String toString() {
    return "[GroupValueWrite " + toHexString() + "]";
  }
}
