package com.dalrovia.droidcontrol.config;

import java.util.Locale;

/**
 * Interface for getting the current locale from a class.
 */
public interface LocaleProvider {

   /**
    * Called by LocalizedString on every getLocalized; returning the same instance lets it reuse
    * its cached value.
    */
   Locale getLocale();
}
