/*
 * A write-only control that sends a string through an HttpAddress. Its value kind is always
 * STRING. getConnection narrows the stored connection back to HttpAddress, the only connection
 * type the constructor accepts.
 */
package com.dalrovia.droidcontrol.config;

import com.dalrovia.knx.DataTypeMarker;

/**
 * An address that stores a string sent to an external service.
 */
public class StringAddress
      extends DeviceControl {

   @Override
   public Connection getConnection() {
      return getHttpAddress();
   }

   @Override
   public DataTypeMarker getValueKind() {
      return getValueType();
   }

   public StringAddress(String key, HttpAddress connection, String label) {
      super(key, connection, label);
   }

   public HttpAddress getHttpAddress() {
      return (HttpAddress) super.getConnection();
   }

   public StringType getValueType() {
      return StringType.STRING;
   }

   /**
    * There is nothing to read back, so isReadable is always false and isWritable always true.
    */
   @Override
   public boolean isReadable() {
      return false;
   }

   @Override
   public boolean isWritable() {
      return true;
   }

   public static enum StringType
         implements
            DataTypeMarker {

      STRING;
   }
}
