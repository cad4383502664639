package com.dalrovia.droidcontrol.config;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Identifies a device type by a set of screen parameters (ratio, size).
 */
public enum DeviceClass {

   HANDSET_3_2,
   HANDSET_16_9,
   TABLET_7IN_16_9,
   TABLET_10IN_4_3,
   TABLET_10IN_16_9;

   /**
    * Device classes that are compatible with this (but not identical).
    */
   private List<DeviceClass> compatibleTypes = Collections.emptyList();

   static {
      assignCompatible(HANDSET_3_2, HANDSET_16_9);
      assignCompatible(HANDSET_16_9, HANDSET_3_2);
      assignCompatible(TABLET_7IN_16_9, HANDSET_16_9, HANDSET_3_2);
      assignCompatible(TABLET_10IN_4_3, TABLET_10IN_16_9, TABLET_7IN_16_9);
      assignCompatible(TABLET_10IN_16_9, TABLET_10IN_4_3, TABLET_7IN_16_9);
   }

   /**
    * Return device classes that are compatible with this (but not identical to this).
    */
   public List<DeviceClass> getCompatibleTypes() {
      return compatibleTypes;
   }

   private void setCompatibleTypes(List<DeviceClass> types) {
      compatibleTypes = types;
   }

   private static void assignCompatible(
         DeviceClass device, DeviceClass... compatible) {
      // Wraps the varargs array unmodifiably and keeps the listed order. A class never passed here
      // keeps the empty list.
      device.setCompatibleTypes(Collections.unmodifiableList(Arrays.asList(compatible)));
   }
}
