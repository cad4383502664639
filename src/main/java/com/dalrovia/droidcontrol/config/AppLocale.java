/*
 * Supplies the app locale as a lazily created singleton; getLocale reads the language setting on
 * every call, so a changed setting applies without a new instance.
 */
package com.dalrovia.droidcontrol.config;

import com.dalrovia.droidcontrol.BaseSettings;

import java.util.Locale;

public class AppLocale implements LocaleProvider {

	private static AppLocale instance = null;
	
	private AppLocale() {
		super();
	}
	
	public synchronized static AppLocale getInstance() {
		
		if (instance == null)
			instance = new AppLocale();
		
		return instance;
	}

	@Override
	public Locale getLocale() {
		final String language = BaseSettings.getLanguage();
        // A null setting or "auto" gives the JVM default locale; any other value, such as "de",
        // becomes new Locale("de") with no country.
        return language != null && !language.equals("auto") ? new Locale(language) : Locale.getDefault();
	}
}
