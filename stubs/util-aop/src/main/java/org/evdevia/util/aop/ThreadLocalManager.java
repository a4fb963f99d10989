package org.evdevia.util.aop;

import java.util.Locale;

/** Stand-in: binds the locale of the login being processed to the current thread. */
public final class ThreadLocalManager {
	private static final ThreadLocal<Locale> loginLocale = new ThreadLocal<>();

	private ThreadLocalManager() {
	}

	public static void bindLoginLocale(Locale locale) {
		loginLocale.set(locale);
	}

	public static void unbindLoginLocale() {
		loginLocale.remove();
	}
}
