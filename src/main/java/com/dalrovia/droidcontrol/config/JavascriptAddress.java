/*
 * Describes one property exposed by a Javascript driver. Its data type and whether it may be read
 * or written are fixed at construction. The icon name, icon id and min/max range are display
 * settings filled in later through setters. getValueKind reports the data type, so generic control
 * code can ask every control the same question.
 */
package com.dalrovia.droidcontrol.config;

import com.dalrovia.knx.DataTypeMarker;

/**
 * An address that is connected to a Javascript driver.
 */
public class JavascriptAddress
      extends DeviceControl {

   private String iconName;
   private String propertyName;
   private JavascriptDataType dataType;
   private boolean readable;
   private boolean writable;

   /**
    * Starts at -1 until setIconId is called.
    */
   private int iconId = -1;
   /**
    * Minimum value.
    */
   private double minValue = -1;
   /**
    * Maximum value.
    */
   private double maxValue = -1;

   @Override
   public DataTypeMarker getValueKind() {
      return getDataType();
   }

   public JavascriptAddress(String key, JavascriptDriver connection, String
         label, String propertyName, JavascriptDataType dataType,
         boolean readable, boolean writable) {

      // The driver is handed to the base class as this control's connection; the icon name is left
      // null here.
      super(key, connection, label);

      this.propertyName = propertyName;
      this.dataType = dataType;
      this.readable = readable;
      this.writable = writable;
   }

   public JavascriptDataType getDataType() {
      return dataType;
   }

   @Override
   public boolean isReadable() {
      return readable;
   }

   @Override
   public boolean isWritable() {
      return writable;
   }

   public String getPropertyName() {
      return propertyName;
   }

   @Override
   public String toString() {
      // The flags print as "rw", "r", "w" or nothing; for example, a readable, non-writable FLOAT
      // property "temp" prints as Javascript Address "temp": FLOAT, r.
      String r = readable ? "r" : "";
      String w = writable ? "w" : "";
      return "Javascript Address \"" + propertyName + "\": " + dataType + ", " + r + w;
   }

   /**
    * null until setIconName is called.
    */
   public String getIconName() {
      return iconName;
   }

   public void setIconName(String iconName) {
      this.iconName = iconName;
   }

   public int getIconId() {
      return iconId;
   }

   public void setIconId(int iconId) {
      this.iconId = iconId;
   }

   public double getMinValue() {
      return minValue;
   }

   public void setMinValue(double minValue) {
      this.minValue = minValue;
   }

   public double getMaxValue() {
      return maxValue;
   }

   public void setMaxValue(double maxValue) {
      this.maxValue = maxValue;
   }

   /**
    * Datatypes for Javascript devices.
    */
   public static enum JavascriptDataType
         implements DataTypeMarker {

      STRING,
      UNSIGNED_INTEGER,
      SIGNED_INTEGER,
      FLOAT,
      BOOLEAN,
      VOID
   }
}
