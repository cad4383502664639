package com.dalrovia.droidcontrol.config;

/**
 * Languages a profile label can be given in, each with its two-letter code as used in profile
 * files, resource qualifiers and locales.
 */
public enum Language {
	ENGLISH("en"),
	GERMAN("de"),
	FRENCH("fr"),
	ITALIAN("it"),
	SPANISH("es"),
	DUTCH("nl");

	private final String code;

	Language(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	/**
	 * The language with the given code (case-insensitive), or null if there is none.
	 */
	public static Language fromCode(String code) {
		if (code != null) {
			for (Language language : values()) {
				if (language.code.equalsIgnoreCase(code)) {
					return language;
				}
			}
		}
		return null;
	}

	public static Language forCode(String code) {
		return fromCode(code);
	}

	/**
	 * Parses a resource qualifier text; null if it names no language.
	 */
	public static Language fromString(String name) {
		return fromCode(name);
	}
}
