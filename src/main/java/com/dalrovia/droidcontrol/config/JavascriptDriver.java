/*
 * Represents a driver whose behaviour comes from Javascript source, together with its named
 * parameters and its metadata. The connection type is fixed to JS, isLocal always reports true,
 * and getTimeout returns a constant that does not depend on the parameters.
 */
package com.dalrovia.droidcontrol.config;

import java.util.HashMap;

/**
 * A connection to a dynamic driver implemented in Javascript.
 */
public class JavascriptDriver
      extends Connection {

   private static final String[] HOST_FIELDS = { "ip", "host", "hostname", "url" };

   private String jsCode;
   private final HashMap<String, DriverParameter> parameters;
   private JavascriptDriverData driverData;

   public JavascriptDriver(String id, String name, String jsCode,
                           HashMap<String, DriverParameter> parameters, JavascriptDriverData driverData) {

      super(ConnectionType.JS, id, name);
      this.jsCode = jsCode;
      // The map is stored as given, without a copy, so changes made by the caller or through
      // getParameters also change this driver's parameters.
      this.parameters = parameters;
      this.driverData = driverData;
   }

   @Override
   public boolean isLocal() {
      return true;
   }

   public String getJsCode() {
      return jsCode;
   }

   public void setJsCode(String jsCode) {
      this.jsCode = jsCode;
   }

   public HashMap<String, DriverParameter> getParameters() {
      return parameters;
   }

   /**
    * Return the default timeout.
    */
   public int getTimeout() {
      return 60000;
   }

   public JavascriptDriverData getDriverData() {
      return driverData;
   }
}
