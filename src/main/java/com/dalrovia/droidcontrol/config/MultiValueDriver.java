package com.dalrovia.droidcontrol.config;

import com.dalrovia.droidcontrol.config.util.HostNameFilter;

import java.util.List;

/**
 * A driver that bundles multiple values under one connection, like KNX.
 */
public abstract class MultiValueDriver
      extends Connection {

   protected List<NamedValue> entries;

   public MultiValueDriver(ConnectionType type, String id, String name,
         List<NamedValue> entries) {
      super(type, id, name);
      this.entries = entries;
   }

   public List<NamedValue> getEntries() {
      return entries;
   }

   /**
    * True if any entry name is a local host for HostNameFilter; an empty list gives false.
    */
   @Override
   public boolean isLocal() {
      boolean result = false;

      for (NamedValue nv : entries) {
         if (HostNameFilter.isLocalHost(nv.getName())) {
            result = true;
            break;
         }
      }

      return result;
   }

   /**
    * For example, "(addr, KNX, ip:1, port:2)".
    */
   @Override
   public String toString() {
      return "(" + getName() + ", " + getType() + ", "
            + formatEntries() + ")";
   }

   /**
    * Formats the entries as name:value pairs separated by commas.
    */
   protected String formatEntries() {
      StringBuilder sb = new StringBuilder();

      // For example, entries ip=1 and port=2 give "ip:1, port:2"; no entries give "". The
      // separator is skipped after the last entry.
      for (int i = 0; i < entries.size(); ++i) {
         NamedValue nv = entries.get(i);

         sb.append(nv.getName() + ":" + nv.getValue());
         if (i < entries.size() - 1) {
            sb.append(", ");
         }
      }

      return sb.toString();
   }

   /**
    * A name that refers to a particular connection-related value, like a
    * KNX group address.
    */
   public static class NamedValue {

      private final String name;
      private final int value;

      public NamedValue(String name, int value) {
         this.name = name;
         this.value = value;
      }

      public String getName() {
         return name;
      }

      public int getValue() {
         return value;
      }
   }
}
