/*
 * Pairs a device class with an orientation as an immutable value that can serve as a map key.
 * equals compares both fields by identity, which is enough because both are enums, and hashCode
 * XORs the two enum hashes so that equal pairs hash alike. hashCode and toString call methods on
 * both fields, so neither field may be null for them.
 */
package com.dalrovia.droidcontrol.config;

/**
 * A device class together with an orientation.
 */
public class DeviceOrientation {

   /**
    * Device class of this display.
    */
   private final DeviceClass device;

   /**
    * Orientation that was used by the device.
    */
   private final Orientation orientation;

   public DeviceOrientation(DeviceClass device, Orientation orientation) {
      this.device = device;
      this.orientation = orientation;
   }

   public DeviceClass getDevice() {
      return device;
   }

   public Orientation getOrientation() {
      return orientation;
   }

   @Override
   public int hashCode() {
      return device.hashCode() ^ orientation.hashCode();
   }

   @Override
   public boolean equals(Object o) {
      boolean result = false;

      if (o instanceof DeviceOrientation) {
         DeviceOrientation that = (DeviceOrientation) o;
         // A null field on both sides still counts as equal here, because identity comparison
         // accepts two nulls.
         if (this.device == that.device)
            if (this.orientation == that.orientation)
               result = true;
      }

      return result;
   }

   @Override
   public String toString() {
      return device.name() + " " + orientation.name();
   }
}
