/*
 * Holds one parsed KEYINFO status line describing a key. ofSpec splits the line into ten
 * space-separated tokens and checks the leading keyword. It converts each field through
 * PGPKeyHash, the type, protection and flag enums, or the local helpers that turn "-" into null.
 * All fields are final and set once, and getFlags returns the stored set itself.
 */
package org.evdevia.login.pgp.gpg;

import java.util.Set;
import java.util.StringTokenizer;
import java.util.function.Function;

import org.evdevia.login.pgp.PGPKeyHash;

public class GPGKeyInfo {
	private final PGPKeyHash keyGrip;
	private final GPGKeyType type;
	private final String serialNo;
	private final String idStr;
	private final Integer cached;
	private final GPGKeyProtection protection;
	private final String fpr;
	private final Double ttl;
	private final Set<GPGKeyFlag> flags;

	public GPGKeyInfo(final PGPKeyHash keyGrip, final GPGKeyType type, final String serialNo, final String idStr, final Integer cached,
			final GPGKeyProtection protection, final String fpr, final Double ttl, final Set<GPGKeyFlag> flags) {
		this.keyGrip = keyGrip;
		this.type = type;
		this.serialNo = serialNo;
		this.idStr = idStr;
		this.cached = cached;
		this.protection = protection;
		this.fpr = fpr;
		this.ttl = ttl;
		this.flags = flags;
	}

	/**
	 * A "-" token marks an absent field and becomes null; any other token is kept as text.
	 */
	private static final String nullOrToken(final String v) {
		return "-".equals(v) ? null : v;
	}

	/**
	 * Works like nullOrToken, but a present token is converted by f, so a non-numeric cached value
	 * makes Integer.valueOf throw NumberFormatException.
	 */
	private static final <T> T nullOrParsed(final String v, final Function<String, T> f) {
		return "-".equals(v) ? null : f.apply(v);
	}

	public static final GPGKeyInfo ofSpec(final String spec) {
		// StringTokenizer merges runs of spaces, so extra spaces between fields do not change the
		// token count.
		final StringTokenizer tk = new StringTokenizer(spec, " ");
		if (tk.countTokens() != 10) {
			throw new IllegalArgumentException("keyinfo spec has not exactly 10 parts");
		}
		if (!"KEYINFO".equals(tk.nextToken())) {
			throw new IllegalArgumentException("keyinfo spec does not start with KEYINFO.");
		}
		// Tokens are read in fixed order. For example "KEYINFO grip D - - 1 P - - -" gives type
		// Disk, cached 1 and Passphrase protection, null serial, id, fingerprint and ttl, and an
		// empty flag set.
		final PGPKeyHash keyGrip = PGPKeyHash.ofHex(tk.nextToken());
		final GPGKeyType keyType = GPGKeyType.ofTag(tk.nextToken());

		final String serialNo = nullOrToken(tk.nextToken());
		final String idStr = nullOrToken(tk.nextToken());
		final Integer cached = nullOrParsed(tk.nextToken(), Integer::valueOf);
		final GPGKeyProtection protection = GPGKeyProtection.ofTag(tk.nextToken());
		final String fpr = nullOrToken(tk.nextToken());
		final Double ttl = nullOrParsed(tk.nextToken(), Double::valueOf);
		final Set<GPGKeyFlag> flags = GPGKeyFlag.ofTags(tk.nextToken());
		return new GPGKeyInfo(keyGrip, keyType, serialNo, idStr, cached, protection, fpr, ttl, flags);
	}

	/**
	 * @return the keyGrip
	 */
	public PGPKeyHash getKeyGrip() {
		return keyGrip;
	}

	/**
	 * @return the type
	 */
	public GPGKeyType getType() {
		return type;
	}

	/**
	 * @return the serialNo
	 */
	public String getSerialNo() {
		return serialNo;
	}

	/**
	 * @return the idStr
	 */
	public String getIdStr() {
		return idStr;
	}

	/**
	 * @return the cached
	 */
	public Integer getCached() {
		return cached;
	}

	/**
	 * @return the protection
	 */
	public GPGKeyProtection getProtection() {
		return protection;
	}

	/**
	 * @return the fpr
	 */
	public String getFpr() {
		return fpr;
	}

	/**
	 * @return the ttl
	 */
	public Double getTtl() {
		return ttl;
	}

	/**
	 * @return the flags
	 */
	public Set<GPGKeyFlag> getFlags() {
		return flags;
	}

	@Override
	public String toString() {
		return "GPGKeyInfo [keyGrip=" + keyGrip + ", type=" + type + ", serialNo=" + serialNo + ", idStr=" + idStr + ", cached=" + cached
				+ ", protection=" + protection + ", fpr=" + fpr + ", ttl=" + ttl + ", flags=" + flags + "]";
	}
}
