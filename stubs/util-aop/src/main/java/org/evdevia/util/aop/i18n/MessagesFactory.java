package org.evdevia.util.aop.i18n;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in: reads a bundle BASE_lang_COUNTRY.properties, BASE_lang.properties or BASE.properties
 * (UTF-8) from a module, the most specific first, each filling what the next one lacks. Bundles
 * are read once per module, name and locale, as pages ask for them on every request.
 */
public final class MessagesFactory {
	private record Key(Module module, String baseName, Locale locale) {
	}

	private static final Map<Key, Messages> cache = new ConcurrentHashMap<>();

	private MessagesFactory() {
	}

	public static Messages newMessages(Locale locale, Module module, String baseName) {
		final Locale wanted = locale == null ? Locale.ENGLISH : locale;
		return cache.computeIfAbsent(new Key(module, baseName, wanted), k -> read(wanted, module, baseName));
	}

	private static Messages read(Locale locale, Module module, String baseName) {
		Properties texts = load(module, baseName + ".properties", null);
		Locale found = Locale.ENGLISH;
		if (!locale.getLanguage().isEmpty()) {
			Properties language = load(module, baseName + "_" + locale.getLanguage() + ".properties", texts);
			if (language != texts) {
				texts = language;
				found = new Locale(locale.getLanguage());
				Properties country = locale.getCountry().isEmpty() ? texts
						: load(module, baseName + "_" + locale.getLanguage() + "_" + locale.getCountry() + ".properties", texts);
				if (country != texts) {
					texts = country;
					found = new Locale(locale.getLanguage(), locale.getCountry());
				}
			}
		}
		return new Messages(found, texts);
	}

	/** The file's texts over the defaults, or the defaults themselves where there is no such file. */
	private static Properties load(Module module, String name, Properties defaults) {
		try (InputStream in = module.getResourceAsStream(name)) {
			if (in == null)
				return defaults == null ? new Properties() : defaults;
			Properties texts = new Properties(defaults);
			texts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			return texts;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
