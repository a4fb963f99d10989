package org.evdevia.util.sec;

import java.security.SecureRandom;

/** Stand-in: random salts and one-time codes, and the algorithm name of a stored password. */
public final class HashTools {
	private static final SecureRandom random = new SecureRandom();

	private HashTools() {
	}

	public static String randomSalt(int length, String alphabet) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++)
			sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
		return sb.toString();
	}

	/** A code of digits, to be typed from a text message. */
	public static String randomSaltSms(int length) {
		return randomSalt(length, "0123456789");
	}

	/** The X of a stored password "{X}...", or null when it has no such prefix. */
	public static String parseAlorithmName(String storedPassword) {
		int end = storedPassword.indexOf('}');
		return storedPassword.startsWith("{") && end > 0 ? storedPassword.substring(1, end) : null;
	}
}
