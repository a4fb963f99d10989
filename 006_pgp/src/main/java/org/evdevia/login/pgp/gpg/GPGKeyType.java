/*
 * Maps the one-character storage code of a key listing, D, T or X, to Disk, Token or Unknown; "-"
 * gives null and any other char throws.
 */
package org.evdevia.login.pgp.gpg;

public enum GPGKeyType {
	Disk('D'), Token('T'), Unknown('X');

	private final char tag;

	private GPGKeyType(final char tag) {
		this.tag = tag;
	}

	public static final GPGKeyType ofTag(final char tag) {
		switch (tag) {
		case '-':
			return null;
		case 'D':
			return Disk;
		case 'T':
			return Token;
		case 'X':
			return Unknown;
		default:
			throw new IllegalArgumentException("Unknown GPG key type [" + tag + "]");
		}
	}

	/**
	 * Rejects null and any string not exactly one char long before the char lookup.
	 */
	public static final GPGKeyType ofTag(final String tag) {
		if (tag == null || tag.length() != 1) {
			throw new IllegalArgumentException("GPG key tag [" + tag + "] is not a single char.");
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
