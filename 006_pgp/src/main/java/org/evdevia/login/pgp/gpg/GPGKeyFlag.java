/*
 * Maps the one-character flag codes of a key listing to constants, and back through getTag.
 */
package org.evdevia.login.pgp.gpg;

import java.util.EnumSet;

public enum GPGKeyFlag {
	Disabled('D'), SSHControl('S'), toBeConfirmed('c'), AvailableOnCard('A');

	private final char tag;

	private GPGKeyFlag(final char tag) {
		this.tag = tag;
	}

	public static final GPGKeyFlag ofTag(final char tag) {
		switch (tag) {
		case 'A':
			return AvailableOnCard;
		case 'D':
			return Disabled;
		case 'S':
			return SSHControl;
		case 'c':
			return toBeConfirmed;
		default:
			throw new IllegalArgumentException("Unknown GPG key flag [" + tag + "]");
		}
	}

	/**
	 * A lone "-" or an empty string yields an empty set. Otherwise each char is mapped, so "DS"
	 * gives Disabled and SSHControl, repeated chars collapse, and an unknown char throws.
	 */
	public static EnumSet<GPGKeyFlag> ofTags(final String tags) {
		final EnumSet<GPGKeyFlag> ret = EnumSet.noneOf(GPGKeyFlag.class);
		if ("-".equals(tags)) {
			return ret;
		}
		for (int i = 0; i < tags.length(); ++i) {
			ret.add(ofTag(tags.charAt(i)));
		}
		return ret;
	}

	/**
	 * @return the tag
	 */
	public char getTag() {
		return tag;
	}

}
