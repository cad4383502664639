package com.dalrovia.droidcontrol.config;

import com.dalrovia.droidcontrol.config.control.ControlLayout;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Invariant: values always holds an entry for defaultKey, because the constructors add it and
 * putValue rejects null. getDefaultValue and toString therefore do not return null.
 */
public class LocalizedString
      implements Comparable,
                 Iterable<Map.Entry<Language, String>> {

   /**
    * Throws ClassCastException when given anything but a LocalizedString.
    */
   @Override
   public int compareTo(Object o) {
      return compareWith((LocalizedString) o);
   }

   /**
    * Copies the entries into a new map, so putValue on the copy leaves the original unchanged. The
    * cache starts empty.
    */
   public LocalizedString(LocalizedString value) {
      defaultKey = value.defaultKey;
      values.putAll(value.values);
      style = value.getStyle();
      provider = value.getProvider();
   }

   /**
    * Creates a string with a single value in the default language.
    */
   public LocalizedString(Language defaultKey, String value,
         ControlLayout style, LocaleProvider provider) {

      // Rejecting null here is what keeps the defaultKey entry present.
      if (defaultKey == null || value == null)
         throw new IllegalArgumentException();

      this.defaultKey = defaultKey;
      values.put(defaultKey, value);
      this.style = style;
      this.provider = provider;
   }

   public LocalizedString(Language defaultKey, String value) {
      // Falls through to the DefaultLocale provider.
      this(defaultKey, value, (ControlLayout) null);
   }

   public LocalizedString(Language defaultKey, String value,
         ControlLayout style) {

      this(defaultKey, value, style, DefaultLocale.getInstance());
   }

   public LocalizedString(Language defaultKey, String value,
         LocaleProvider provider) {

      this(defaultKey, value, null, provider);
   }

   /**
    * Default language of this key. The value of this language will be used
    * if there is no value in the current language.
    */
   public Language getDefaultKey() {
      return defaultKey;
   }

   /**
    * Put a value into the specified language.
    */
   public void putValue(Language language, String value) {
      if (language == null)
         throw new IllegalArgumentException();

      if (value == null)
         throw new IllegalArgumentException();

      values.put(language, value);
      cachedLocale = null;
   }

   /**
    * Value for the current language.
    */
   public String getLocalized() {
      // get current locale from provider:
      Locale l = getProvider().getLocale();

      // check cache:
      if (l != cachedLocale) {
         // compute new translated result:
         Language requested = Language.forCode(l.getLanguage());
         if (requested == null)
            requested = defaultKey;

         cachedValue = values.get(requested);
         if (cachedValue == null)
            cachedValue = values.get(defaultKey);

         cachedLocale = l;
      }

      // return cached or computed value:
      return cachedValue;
   }

   /**
    * Value for the default language.
    */
   public String getDefaultValue() {
      return values.get(defaultKey);
   }

   /**
    * Returns true if the only value is the empty string.
    */
   public boolean isBlank() {
      // True only when the single entry, which must be the default, is "".
      return (values.size() == 1) && values.get(defaultKey).equals("");
   }

   @Override
   public Iterator<Map.Entry<Language, String>> iterator() {
      return values.entrySet().iterator();
   }

   /**
    * Compares the default values of both, ignoring case, so "apple" sorts before "Banana".
    */
   public int compareWith(LocalizedString that) {
      return values.get(this.defaultKey).compareToIgnoreCase(
            that.values.get(that.defaultKey));
   }

   /**
    * hashCode and equals both use only the values map; defaultKey, style and provider are
    * ignored.
    */
   @Override
   public int hashCode() {
      return values.hashCode();
   }

   @Override
   public boolean equals(Object o) {
      boolean result;

      if (!(o instanceof LocalizedString)) {
         result = false;
      } else {
         LocalizedString that = (LocalizedString) o;
         result = this.values.equals(that.values);
      }

      return result;
   }

   @Override
   public String toString() {
      return values.get(defaultKey);
   }

   public ControlLayout getStyle() {
      return style;
   }

   public void setStyle(ControlLayout style) {
      this.style = style;
   }

   private LocaleProvider getProvider() {
      return provider;
   }

   // transient cached result:
   private transient String cachedValue;
   private transient Locale cachedLocale;

   private final Language defaultKey;

   /**
    * Values by language.
    */
   private final HashMap<Language, String> values = new HashMap<Language, String>();
   private ControlLayout style;
   private final LocaleProvider provider;
}
