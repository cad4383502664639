/*
 * Provides a single shared group value read request, always the two bytes 00 00; the private
 * constructor allows no other instance.
 */
package com.dalrovia.protocol.message;

import com.dalrovia.knx.frame.Apdu;

public final class GroupValueRead extends Apdu {

  public static final GroupValueRead INSTANCE = new GroupValueRead();

  private GroupValueRead() {
    super((byte) 0x00, (byte) 0x00);
  }

  public String toString() {
    return "[GroupValueRead]";
  }
}
