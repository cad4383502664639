/*
 * Validates a device descriptor response of at least two bytes whose second byte has top bits 01.
 * The descriptor type is kept in that byte's low six bits and the descriptor bytes follow it.
 */
package com.dalrovia.protocol.message;

import com.dalrovia.codec.Hex;
import com.dalrovia.knx.KnxException;
import com.dalrovia.knx.frame.Apdu;

public class DeviceDescriptorResponse extends Apdu {

  public static DeviceDescriptorResponse parse(byte... bytes) {

    if (bytes.length < 2 || bytes[0] != 0x03 || (bytes[1] & 0xC0) != 0x40) {
      throw new KnxException("Invalid DeviceDescriptorResponse: " + Hex.format(bytes));
    }
    return new DeviceDescriptorResponse(bytes);
  }

  private DeviceDescriptorResponse(byte... bytes) {
    super(bytes);
  }

  public int getType() {
    return 0x3F & data[1];
  }

  public String toString() {
    // Descriptor bytes run from index 2 to the end, so a two-byte response shows an empty
    // descriptor.
    return "[DeviceDescriptorResponse type:" + getType() + ", desc:" + Hex.format(data, 2, data.length) + "]";
  }
}
