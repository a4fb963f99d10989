/*
 * Maps the one-character protection code of a key listing to Passphrase or Unprotected; "-" gives
 * null and any other char throws.
 */
package org.evdevia.login.pgp.gpg;

public enum GPGKeyProtection {
	Passphrase('P'), Unprotected('C');

	private final char tag;

	private GPGKeyProtection(final char tag) {
		this.tag = tag;
	}

	public static final GPGKeyProtection ofTag(final char tag) {
		switch (tag) {
		case '-':
			return null;
		case 'C':
			return Unprotected;
		case 'P':
			return Passphrase;
		default:
			throw new IllegalArgumentException("Unknown GPG key ptoection [" + tag + "]");
		}
	}

	/**
	 * Accepts only a one-char string, so null, empty or longer text throws before the char lookup.
	 */
	public static final GPGKeyProtection ofTag(final String tag) {
		if (tag == null || tag.length() != 1) {
			throw new IllegalArgumentException("GPG key protection [" + tag + "] is not a single char.");
		}
		return ofTag(tag.charAt(0));
	}

	/**
	 * @return the tag
	 */
	public char getTag() {
		return tag;
	}

}
