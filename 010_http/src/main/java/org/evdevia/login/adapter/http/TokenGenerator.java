package org.evdevia.login.adapter.http;

import java.security.SecureRandom;
import java.util.Base64;

/**
 * Makes the random tokens that name sessions and pages: 32 bytes from SecureRandom, URL-safe
 * base64 without padding, so they fit cookies and form fields unchanged.
 */
public class TokenGenerator {
	private final SecureRandom random = new SecureRandom();

	public String generateToken() {
		final byte[] bytes = new byte[32];
		random.nextBytes(bytes);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}
}
