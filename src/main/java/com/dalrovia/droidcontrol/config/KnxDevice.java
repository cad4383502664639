/*
 * Groups KNX entries under one connection whose type is fixed to KNX.
 */
package com.dalrovia.droidcontrol.config;

import java.util.List;

/**
 * Bundles multiple KNX Devices.
 */
public class KnxDevice
      extends MultiValueDriver {

   public KnxDevice(String id, String name, List<NamedValue> configuration) {
      super(ConnectionType.KNX, id, name, configuration);
   }
}
