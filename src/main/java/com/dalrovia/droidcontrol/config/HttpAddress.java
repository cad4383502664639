package com.dalrovia.droidcontrol.config;

import java.net.URL;

/**
 * An address that stores a string sent to an external service by HTTP.
 */
public class HttpAddress
      extends UrlConnection {

   public HttpAddress(String key, String restUrl, URL httpUrl) {
      super(ConnectionType.HTTP, key, restUrl, httpUrl);
   }
}
