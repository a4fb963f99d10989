package org.evdevia.util.http;

import java.util.Locale;

/** Stand-in: locales to and from the xs:language form (e.g. "de-CH"). */
public final class LocaleHelper {
	private LocaleHelper() {
	}

	public static String toXsLanguage(Locale locale) {
		return locale.toLanguageTag();
	}

	/** Null for an empty or unparsable value. */
	public static Locale localeFromXsLanguage(String language) {
		Locale locale = Locale.forLanguageTag(language.replace('_', '-'));
		return locale.getLanguage().isEmpty() ? null : locale;
	}
}
