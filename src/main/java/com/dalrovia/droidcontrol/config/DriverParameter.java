/*
 * Holds one named configuration value for a dynamic driver, with a flag saying whether it is
 * required and localized texts for display. All fields are set once in the constructor and are
 * only read afterwards, through the getters, equals and toString.
 */
package com.dalrovia.droidcontrol.config;

/**
 * A parameter that can be used to configure a dynamic driver.
 */
public class DriverParameter
      extends BaseConfig {

   private String name;
   private String value;
   private boolean required;
   private LocalizedString displayName;
   private LocalizedString description;

   public DriverParameter(String name, String value, boolean required,
         LocalizedString displayName, LocalizedString description) {
      this.name = name;
      this.value = value;
      this.required = required;
      this.displayName = displayName;
      this.description = description;
   }

   public String getName() {
      return name;
   }

   public String getValue() {
      return value;
   }

   public boolean isRequired() {
      return required;
   }

   public LocalizedString getDisplayName() {
      return displayName;
   }

   public LocalizedString getDescription() {
      return description;
   }

   /**
    * Compares name, value, required and description; displayName does not take part. Two null fields count
    * as equal, while null against non-null does not.
    */
   @Override
   public boolean equals(Object o) {
      boolean result = false;

      if (o != null && o instanceof DriverParameter) {
         DriverParameter that = (DriverParameter) o;
         // The first three checks reject the case where this field is null but the other is not;
         // the later checks compare the non-null fields with equals. For example, a null name on
         // both sides passes, while this.name "a" against a null that.name fails because
         // "a".equals(null) is false.
         if ((name != null || that.name == null)
               && (value != null || that.value == null)
               && (description != null || that.description == null)
               && (name == null || name.equals(that.name))
               && (value == null || value.equals(that.value))
               && this.required == that.required
               && (description == null || description.equals(that.description))) {
            result = true;
         }
      }

      return result;
   }

   @Override
   public String toString() {
      // A null name or value prints as "null", because string concatenation converts null that
      // way.
      return name + ": " + value;
   }
}
