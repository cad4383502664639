package com.dalrovia.droidcontrol.config;

/**
 * A parameter that can be used to configure a dynamic driver.
 */
public class DriverParameter
      extends BaseConfig {

   private String name;
   private String description;
   private boolean required;
   private LocalizedString min;
   private LocalizedString max;

   public DriverParameter(String name, String description, boolean required,
         LocalizedString min, LocalizedString max) {
      this.name = name;
      this.description = description;
      this.required = required;
      this.min = min;
      this.max = max;
   }

   public String getName() {
      return name;
   }

   public String getDescription() {
      return description;
   }

   public boolean isRequired() {
      return required;
   }

   public LocalizedString getMin() {
      return min;
   }

   public LocalizedString getMax() {
      return max;
   }

   /**
    * Compares name, description, required and max; min does not take part. Two null fields count
    * as equal, while null against non-null does not.
    */
   @Override
   public boolean equals(Object o) {
      boolean result = false;

      if (o != null && o instanceof DriverParameter) {
         DriverParameter that = (DriverParameter) o;
         if ((name != null || that.name == null)
               && (description != null || that.description == null)
               && (max != null || that.max == null)
               && (name == null || name.equals(that.name))
               && (description == null || description.equals(that.description))
               && this.required == that.required
               && (max == null || max.equals(that.max))) {
            result = true;
         }
      }

      return result;
   }

   @Override
   public String toString() {
      return name + ": " + description;
   }
}
