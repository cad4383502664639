package com.dalrovia.droidcontrol.config;

import java.net.URL;

/**
 * An address that stores a string sent to an external service by HTTP.
 */
public class HttpAddress
      extends UrlConnection {

   public HttpAddress(String id, String name, URL httpUrl) {
      super(ConnectionType.HTTP, id, name, httpUrl);
   }
}
