/*
 * Lazily created singleton provider that ignores app settings and reports the JVM default locale;
 * getInstance is synchronized so concurrent first calls share one instance.
 */
package com.dalrovia.droidcontrol.config;

import java.util.Locale;

public class DefaultLocale implements LocaleProvider {

	private static DefaultLocale instance = null;
	
	private DefaultLocale() {
	}
	
	public synchronized static DefaultLocale getInstance() {
		
		if (instance == null) {
			instance = new DefaultLocale();
		}
		
		return instance;
	}

	@Override
	public Locale getLocale() {
		return Locale.getDefault();
	}
}
