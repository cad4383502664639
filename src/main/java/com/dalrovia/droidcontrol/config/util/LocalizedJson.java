package com.dalrovia.droidcontrol.config.util;

import com.dalrovia.droidcontrol.config.Language;
import com.dalrovia.droidcontrol.config.LocaleProvider;
import com.dalrovia.droidcontrol.config.LocalizedString;
import com.dalrovia.droidcontrol.config.expression2.ExpressionException;

import org.b.d;

import java.util.Iterator;
import java.util.Map;

/**
 * Reads and writes localized texts as JSON objects keyed by language code, e.g.
 * {"en":"Kitchen","de":"Küche"}.
 */
public final class LocalizedJson {

	/** Key of the default text in driver metadata, which has no default language of its own. */
	private static final String DEFAULT_KEY = "default";

	private LocalizedJson() {
	}

	/**
	 * The required label object under key. Every code must name a Language; a missing text in
	 * the default language is taken as empty.
	 */
	public static LocalizedString parseLocalizedObject(d json, String key, Language defaultLanguage, LocaleProvider provider) throws ExpressionException {
		d object = json.o(key);
		LocalizedString result = new LocalizedString(defaultLanguage, object.l(defaultLanguage.getCode()), provider);
		Iterator<String> codes = object.b();
		while (codes.hasNext()) {
			String code = codes.next();
			Language language = Language.fromCode(code);
			if (language == null) {
				throw new ExpressionException("no such language: " + code);
			}
			result.putValue(language, object.k(code));
		}
		return result;
	}

	/**
	 * Like parseLocalizedObject, but a missing key gives an empty text in the default language.
	 */
	public static LocalizedString parseLocalizedArray(d json, String key, Language defaultLanguage, LocaleProvider provider) throws ExpressionException {
		if (json.p(key) == null) {
			return new LocalizedString(defaultLanguage, "", provider);
		}
		return parseLocalizedObject(json, key, defaultLanguage, provider);
	}

	/**
	 * Driver metadata: a plain string, or an object whose "default" (else English) entry is the
	 * default text and whose other known language codes are translations. Null when the key is
	 * missing.
	 */
	public static LocalizedString parseLabel(d json, String key) {
		if (!json.b(key)) {
			return null;
		}
		d object = json.p(key);
		if (object == null) {
			return new LocalizedString(Language.ENGLISH, json.l(key));
		}
		String defaultText = object.b(DEFAULT_KEY) ? object.l(DEFAULT_KEY) : object.l(Language.ENGLISH.getCode());
		LocalizedString result = new LocalizedString(Language.ENGLISH, defaultText);
		Iterator<String> codes = object.b();
		while (codes.hasNext()) {
			String code = codes.next();
			Language language = Language.fromCode(code);
			if (language != null) {
				result.putValue(language, object.l(code));
			}
		}
		return result;
	}

	/**
	 * The object form read by parseLocalizedObject; null for a null text.
	 */
	public static d toJson(LocalizedString text) {
		if (text == null) {
			return null;
		}
		d result = new d();
		for (Map.Entry<Language, String> entry : text) {
			result.a(entry.getKey().getCode(), (Object) entry.getValue());
		}
		return result;
	}
}
