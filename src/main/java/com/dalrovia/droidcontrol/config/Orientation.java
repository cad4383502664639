package com.dalrovia.droidcontrol.config;

/**
 * Identifies the orientation.
 */
public enum Orientation {

   /**
    * Only two values; DeviceOrientation pairs one of them with a DeviceClass.
    */
   PORTRAIT,
   LANDSCAPE;
}
