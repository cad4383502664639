package com.dalrovia.droidcontrol.config;

import com.dalrovia.knx.DataTypeMarker;

/**
 * An address that stores a byte array that can be sent as IR signal.
 */
public class ByteArrayAddress
      extends DeviceControl {

   /**
    * Same connection as getIrConnection, exposed under the base type.
    */
   @Override
   public Connection getConnection() {
      return getIrConnection();
   }

   @Override
   public DataTypeMarker getValueKind() {
      return getValueType();
   }

   public ByteArrayAddress(String key, IrAddress connection, String label) {
      super(key, connection, label);
   }

   /**
    * The cast relies on the IrAddress passed to the constructor.
    */
   public IrAddress getIrConnection() {
      return (IrAddress) super.getConnection();
   }

   public ByteArrayType getValueType() {
      return ByteArrayType.BYTE_ARRAY;
   }

   /**
    * Write-only: byte arrays are sent as IR signals and are never read.
    */
   @Override
   public boolean isReadable() {
      return false;
   }

   @Override
   public boolean isWritable() {
      return true;
   }

   public static enum ByteArrayType
         implements DataTypeMarker {

      BYTE_ARRAY
   }
}
