package org.evdevia.login.adapter.http;

import java.security.SecureRandom;
import java.util.Base64;

/**
 * Makes the random tokens that name sessions and pages (here and in 007's OAuth login): 32 bytes from SecureRandom, URL-safe
 * base64 without padding, so they fit cookies and form fields unchanged.
 */
public class TokenGenerator {
	private final SecureRandom random = new SecureRandom();

	public String generateToken() {
		final byte[] bytes = new byte[32];
		random.nextBytes(bytes);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}

	/** 16 random bytes as 32 hex digits, for OAuth state parameters. */
	public String generateHexState() {
		final byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		final StringBuilder sb = new StringBuilder(32);
		for (byte b : bytes)
			sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		return sb.toString();
	}
}
