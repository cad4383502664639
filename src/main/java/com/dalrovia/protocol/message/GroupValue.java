/*
 * Serves as the base for group value writes and responses, converting between typed values and
 * APDU bytes according to DataPointType. Every frame starts with 00 and a command byte. BOOLEAN
 * and CONTROLLED_3 values sit in that byte's low bits, and all other types follow it as big-endian
 * payload bytes. To build a frame, GroupValueWrite converts a value with toBoolean, toNumber or
 * cast and then calls an encode method. When reading, hasValidLength should pass for the type
 * before getValue, because getValue indexes fixed offsets without checking the array length.
 */
package com.dalrovia.protocol.message;

import com.dalrovia.codec.FloatCodec;
import com.dalrovia.knx.DataPointType;
import com.dalrovia.knx.frame.Apdu;
import com.dalrovia.transfer.direction.Direction;

import java.nio.charset.Charset;

public abstract class GroupValue extends Apdu {

  /**
   * ISO-8859-1 maps each character it supports to exactly one byte, so 14 characters fill the
   * 14-byte string payload.
   */
  private static final Charset CHARSET = Charset.forName("ISO-8859-1");

  GroupValue(byte... bytes) {
    super(bytes);
  }

  /**
   * Null matches no instanceof test, so it is inadequate for every listed type; a type without a
   * case throws IllegalStateException.
   */
  public static boolean isAdequate(DataPointType type, Object value) {
    return switch (type) {
      case BOOLEAN -> isNumberOrBoolean(value);
      case FLOAT_16 -> isNumberOrBoolean(value);
      case FLOAT_32 -> isNumberOrBoolean(value);
      case UNSIGNED_8 -> isNumberOrBoolean(value);
      case SIGNED_8 -> isNumberOrBoolean(value);
      case CONTROLLED_3 -> value instanceof Direction;
      case UNSIGNED_16 -> isNumberOrBoolean(value);
      case SIGNED_16 -> isNumberOrBoolean(value);
      case UNSIGNED_32 -> isNumberOrBoolean(value);
      case SIGNED_32 -> isNumberOrBoolean(value);
      case FIXED_STRING_14 -> value instanceof String;
      default -> throw new IllegalStateException();
    };
  }

  private static boolean isNumberOrBoolean(Object value) {
    return value instanceof Number || value instanceof Boolean;
  }

  /**
   * Lengths count the two header bytes. One-bit and control values add nothing, FLOAT_16 adds 2 to
   * make 4, and the 14-character string adds 14 to make 16.
   */
  public boolean hasValidLength(DataPointType type) {

    boolean valid;
    switch (type) {
      case BOOLEAN:
        valid = data.length == 2;
        break;
      case FLOAT_16:
        valid = data.length == 4;
        break;
      case FLOAT_32:
        valid = data.length == 6;
        break;
      case UNSIGNED_8:
        valid = data.length == 3;
        break;
      case SIGNED_8:
        valid = data.length == 3;
        break;
      case CONTROLLED_3:
        valid = data.length == 2;
        break;
      case UNSIGNED_16:
        valid = data.length == 4;
        break;
      case SIGNED_16:
        valid = data.length == 4;
        break;
      case UNSIGNED_32:
        valid = data.length == 6;
        break;
      case SIGNED_32:
        valid = data.length == 6;
        break;
      case FIXED_STRING_14:
        valid = data.length == 16;
        break;
      default:
        throw new IllegalStateException();
    }
    return valid;
  }

  /**
   * Example: byte FF gives -1 for SIGNED_8 but 255 for UNSIGNED_8, and bytes FF FE give -2 for
   * SIGNED_16.
   */
  public Object getValue(DataPointType type) {

    Object result;
    switch (type) {
      case BOOLEAN -> result = (data[1] & 0x01) == 0x01;
      case FLOAT_16 -> result = FloatCodec.decode(0xFF & data[2], 0xFF & data[3]);
      // Bytes 3F 80 00 00 form the IEEE 754 bits of 1.0f.
      case FLOAT_32 -> result = Float.intBitsToFloat(((0xFF & data[2]) << 24) | ((0xFF & data[3]) << 16) | ((0xFF & data[4]) << 8) | (0xFF & data[5]));
      case UNSIGNED_8 -> result = 0xFF & data[2];
      case SIGNED_8 -> result = (int) data[2];
      case CONTROLLED_3 -> result = Direction.fromIndex(0xF & data[1]);
      case UNSIGNED_16 -> result = ((0xFF & data[2]) << 8) | (0xFF & data[3]);
      case SIGNED_16 -> result = (int) ((short) (((0xFF & data[2]) << 8) | (0xFF & data[3])));
      // The 0xFFL mask widens the whole expression to long, so FF FF FF FF yields 4294967295 as a
      // Long. SIGNED_32 below yields -1 for the same bytes, as an Integer.
      case UNSIGNED_32 -> result = ((0xFFL & data[2]) << 24) | ((0xFF & data[3]) << 16) | ((0xFF & data[4]) << 8) | (0xFF & data[5]);
      case SIGNED_32 -> result = ((0xFF & data[2]) << 24) | ((0xFF & data[3]) << 16) | ((0xFF & data[4]) << 8) | (0xFF & data[5]);
      case FIXED_STRING_14 -> result = decodeString(data);
      default -> throw new IllegalStateException();
    }
    return result;
  }

  private String decodeString(byte[] bytes) {

    int length = 14;
    // Trailing zero bytes are dropped from the count: "ABC" followed by eleven zeros gives length
    // 3, and an all-zero payload gives an empty string. Zeros inside the text are kept.
    for (int i = 15; i > 1 && bytes[i] == 0x00; --i) {
      --length;
    }
    return new String(bytes, 2, length, CHARSET);
  }

  static byte[] encodeControl(byte prefix, Direction direction) {
    // The direction index is added to the command byte, so prefix 80 with index 5 gives 85.
    return new byte[]{0x00, (byte) ((prefix & 0xFF) + direction.getIndex())};
  }

  static byte[] encodeUnsigned8(byte prefix, Number value) {
    // Only the low eight bits survive, so 300 encodes as 2C (44).
    return new byte[]{0x00, prefix, (byte) value.intValue()};
  }

  static byte[] encodeSigned8(byte prefix, Number value) {
    return new byte[]{0x00, prefix, value.byteValue()};
  }

  static byte[] encodeUnsigned16(byte prefix, Number value) {
    int n = value.intValue();
    return new byte[]{0x00, prefix, (byte) (n >> 8), (byte) n};
  }

  static byte[] encodeSigned16(byte prefix, Number value) {
    // shortValue wraps out-of-range input: 40000 becomes -25536, which is written as 9C 40.
    short n = value.shortValue();
    return new byte[]{0x00, prefix, (byte) (n >> 8), (byte) n};
  }

  /**
   * The unsigned and signed 32-bit encoders write identical bytes; only decoding in getValue tells
   * them apart.
   */
  static byte[] encodeUnsigned32(byte prefix, Number value) {
    int n = value.intValue();
    return new byte[]{0x00, prefix, (byte) ((n >> 24) & 0xFF), (byte) ((n >> 16) & 0xFF), (byte) ((n >> 8) & 0xFF), (byte) (n & 0xFF)};
  }

  static byte[] encodeSigned32(byte prefix, Number value) {
    int n = value.intValue();
    return new byte[]{0x00, prefix, (byte) ((n >> 24) & 0xFF), (byte) ((n >> 16) & 0xFF), (byte) ((n >> 8) & 0xFF), (byte) (n & 0xFF)};
  }

  static byte[] encodeFloat16(byte prefix, Number value) {
    int fp16 = FloatCodec.encode(value.doubleValue());
    // Only the low 16 bits of the FloatCodec result are written, high byte first.
    return new byte[]{0x00, prefix, (byte) (fp16 >> 8), (byte) fp16};
  }

  static byte[] encodeFloat32(byte prefix, Number value) {
    int fp32 = Float.floatToIntBits(value.floatValue());
    return new byte[]{0x00, prefix, (byte) ((fp32 >> 24) & 0xFF), (byte) ((fp32 >> 16) & 0xFF), (byte) ((fp32 >> 8) & 0xFF), (byte) (fp32 & 0xFF)};
  }

  static byte[] encodeString(byte prefix, String value) {
    // The new array is zero-filled, so shorter strings are padded with zeros that decodeString
    // later trims. Longer strings are cut to 14 bytes.
    byte[] result = new byte[16];
    result[0] = 0x00;
    result[1] = prefix;
    byte[] b = value.getBytes(CHARSET);
    System.arraycopy(b, 0, result, 2, Math.min(b.length, 14));
    return result;
  }

  /**
   * Numbers become true whenever they are not equal to zero, so both 0.5 and NaN give true. Null
   * and any other type throw IllegalArgumentException.
   */
  static Boolean toBoolean(DataPointType type, Object value) {

    if (value == null) {
      throw new IllegalArgumentException(type + " value cannot be null");
    }

    Boolean result;
    if (value instanceof Boolean) {
      result = (Boolean) value;
    } else if (value instanceof Number) {
      result = ((Number) value).doubleValue() != 0;
    } else {
      throw new IllegalArgumentException("Value " + value + " (" + value.getClass().getName() + ") is not adequate for " + type);
    }
    return result;
  }

  static Number toNumber(DataPointType type, Object value) {

    if (value == null) {
      throw new IllegalArgumentException(type + " value cannot be null");
    }

    Number result;
    if (value instanceof Number) {
      result = (Number) value;
    } else if (value instanceof Boolean) {
      // Booleans become Integer 1 or 0 so that the numeric encoders accept them.
      result = ((Boolean) value) ? 1 : 0;
    } else {
      throw new IllegalArgumentException("Value " + value + " (" + value.getClass().getName() + ") is not adequate for " + type);
    }
    return result;
  }

  static <C> C cast(Class<C> clazz, DataPointType type, Object value) {

    if (value == null) {
      throw new IllegalArgumentException(type + " value cannot be null");
    }

    // Turns a ClassCastException into the same IllegalArgumentException that the conversions above
    // throw.
    try {
      return clazz.cast(value);
    } catch (ClassCastException e) {
      throw new IllegalArgumentException("Value " + value + " (" + value.getClass().getName() + ") is not adequate for " + type);
    }
  }

  /**
   * Skips byte 0 and masks off the two command bits of byte 1, so 00 80 0C 1A prints as "00 0C 1A"
   * and 00 81 prints as "01".
   */
  String toHexString() {

    StringBuilder s = new StringBuilder();
    for (int i = 1; i < data.length; ++i) {
      if (i > 1) {
        s.append(' ');
      }
      int c = 0xFF & data[i];
      if (i == 1) {
        c &= 0x3F;
      }
      s.append(toHexChar(c >>> 4));
      s.append(toHexChar(c & 0x0F));
    }
    return s.toString();
  }

  private char toHexChar(int n) {
    // Maps 0 to 15 onto '0'–'9' and 'A'–'F'; the caller must pass a single nibble.
    return n > 9 ? (char) ('A' + n - 10) : (char) ('0' + n);
  }
}
