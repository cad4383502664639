/*
 * Binds a control key to a read and a write group address on a KnxDevice, with a data point type
 * describing the value. Whether the control is readable or writable depends only on which of the
 * two addresses is present, so a control with only a write address is write-only. getConnection
 * narrows the stored connection to KnxDevice by a cast; the constructor accepts only that type.
 */
package com.dalrovia.droidcontrol.config;

import com.dalrovia.knx.DataPointType;
import com.dalrovia.knx.DataTypeMarker;
import com.dalrovia.knx.GroupAddress;

/**
 * An address that brings its data using the KNX bus system.
 */
public class KnxAddress
      extends DeviceControl {

   private DataPointType dataType;
   private GroupAddress readAddress;
   private GroupAddress writeAddress;

   @Override
   public Connection getConnection() {
      return getKnxDevice();
   }

   @Override
   public DataTypeMarker getValueKind() {
      return getDataType();
   }

   public KnxAddress(String key, KnxDevice connection, DataPointType type,
         String label, GroupAddress readAddress, GroupAddress writeAddress) {
      super(key, connection, label);
      this.dataType = type;
      this.readAddress = readAddress;
      this.writeAddress = writeAddress;
   }

   public KnxDevice getKnxDevice() {
      return (KnxDevice) super.getConnection();
   }

   public DataPointType getDataType() {
      return dataType;
   }

   @Override
   public boolean isReadable() {
      // A null read address means the value cannot be read, and a null write address likewise
      // means it cannot be written.
      return readAddress != null;
   }

   @Override
   public boolean isWritable() {
      return writeAddress != null;
   }

   public GroupAddress getReadAddress() {
      return readAddress;
   }

   public GroupAddress getWriteAddress() {
      return writeAddress;
   }

   @Override
   public String toString() {
      // A missing read or write address shows as "null" in this text, for example
      // base:TYPE:null:writeAddress.
      return super.toString() + ":" + dataType + ":"
            + readAddress + ":" + writeAddress;
   }
}
