/*
 * Validates a two-byte device descriptor read: the first byte is 03, the top two bits of the
 * second byte are zero, and the descriptor type sits in its low six bits.
 */
package com.dalrovia.protocol.message;

import com.dalrovia.codec.Hex;
import com.dalrovia.knx.KnxException;
import com.dalrovia.knx.frame.Apdu;

public final class DeviceDescriptorRead extends Apdu {

  public static DeviceDescriptorRead parse(byte... bytes) {

    if (bytes.length != 2 || bytes[0] != 0x03 || (bytes[1] & 0xC0) != 0x00) {
      throw new KnxException("Invalid DeviceDescriptorRead: " + Hex.format(bytes));
    }
    return new DeviceDescriptorRead(bytes);
  }

  private DeviceDescriptorRead(byte... bytes) {
    super(bytes);
  }

  public int getType() {
    // The type ranges from 0 to 63; for example, 03 02 gives type 2.
    return 0x3F & data[1];
  }

  public String toString() {
    return "[DeviceDescriptorRead type:" + getType() + "]";
  }
}
