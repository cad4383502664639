/*
 * Reads a driver's name, version, display name, description and category from the given driverInfo
 * object at construction, and writes the same five fields back out in toString. The three
 * localized fields pass through LocalizedJson in both directions, so the keys "displayname",
 * "description" and "category" must stay the same in the constructor and in toJsonObject.
 */
package com.dalrovia.droidcontrol.config;

import com.dalrovia.droidcontrol.config.util.LocalizedJson;

import org.b.c;
import org.b.d;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Metadata for a dynamic driver implemented in Javascript.
 */
public class JavascriptDriverData
      extends BaseConfig {

   private static final Logger LOG = LoggerFactory.getLogger("JSDriverData");

   private final String name;
   private final LocalizedString displayName;
   private final String version;
   private LocalizedString description;
   private LocalizedString category;

   public JavascriptDriverData(d driverInfo) {
      name = driverInfo.k("name");
      displayName = LocalizedJson.parseLabel(driverInfo, "displayname");
      version = driverInfo.k("version");
      description = LocalizedJson.parseLabel(driverInfo, "description");
      category = LocalizedJson.parseLabel(driverInfo, "category");
   }

   @Override
   public String toString() {
      String result;

      try {
         // If building the text throws c, the error is logged and the base class toString is used
         // instead, so toString does not pass that exception on.
         result = toJsonObject().toString();
      } catch (c e) {
         LOG.error("Error serializing JavascriptDriverData", e);
         result = super.toString();
      }

      return result;
   }

   private d toJsonObject() throws c {
      d result = new d();
      result.a("name", (Object) name);
      result.a("displayname", LocalizedJson.toJson(displayName));
      result.a("version", (Object) version);
      result.a("description", LocalizedJson.toJson(description));
      result.a("category", LocalizedJson.toJson(category));
      return result;
   }
}
