package org.evdevia.util.aop.i18n;

import java.util.Locale;
import java.util.Properties;

/** Stand-in: the texts of one message bundle in one locale. */
public class Messages {
	private final Locale locale;
	private final Properties texts;

	Messages(Locale locale, Properties texts) {
		this.locale = locale;
		this.texts = texts;
	}

	/** The locale of the texts found, which may be less specific than the one asked for. */
	public Locale getLocale() {
		return locale;
	}

	public boolean containsKey(String key) {
		return texts.getProperty(key) != null;
	}

	/** The text, or the key in brackets where the bundle has none. */
	public String getString(String key) {
		return texts.getProperty(key, "[" + key + "]");
	}

	/** The text as a format (String.format, in the bundle's locale) filled with args. */
	public String formatString(String key, Object... args) {
		return String.format(locale, getString(key), args);
	}
}
