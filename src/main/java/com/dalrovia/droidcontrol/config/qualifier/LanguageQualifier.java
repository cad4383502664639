package com.dalrovia.droidcontrol.config.qualifier;

import com.dalrovia.droidcontrol.config.Language;

import java.util.HashMap;

/**
 * Qualifier to access the language of a resource
 * 
 */
public class LanguageQualifier extends Qualifier<Language> {
	
	/* The qualifier cache: to avoid creating a large number of identical
	   qualifier instances, created qualifiers are stored here and reused
	   when needed */
	private static final HashMap<Language, LanguageQualifier> languageCache = new HashMap<Language, LanguageQualifier>();

	/**
	 * Parses the given qualifier name as language and returns a matching
	 * LanguageQualifier instance. If no Language matches the given name null
	 * is returned.
	 * 
	 * @return the matching LanguageQualifier or null if no matching language is found.
	 */
	public static LanguageQualifier fromString(String name) {
		Language language = Language.fromString(name);
		// Null means the text is not a language, so the parser goes on to the next type.
		return language == null ? null : forLanguage(language);
	}

	/**
	 * Get the matching LanguageQualifier instance for the given language qualifier.
	 * 
	 * @return the cached or newly created qualifier.
	 */
	public static LanguageQualifier forLanguage(Language language) {
		LanguageQualifier result;
		// One instance per Language, so equal languages yield the same qualifier object.
		result = languageCache.get(language);
		if (result == null) {
			result = new LanguageQualifier(language);
			languageCache.put(language, result);
		}
		return result;
	}

	/**
	 * Creates a new language qualifier for the given language.
	 */
	private LanguageQualifier(Language language) {
		// The language code is the text that appears in resource names.
		super(QualifierType.LANGUAGE, language.getCode(), language);
	}

}
