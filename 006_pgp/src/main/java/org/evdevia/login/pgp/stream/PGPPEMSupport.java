package org.evdevia.login.pgp.stream;

/**
 * Interface with applicable strings for base64 PGP-PEM armored OpenPGP data.
 */
public interface PGPPEMSupport {

	/** Our own name/place for "PGP MESSAGE" format. */
	public static final String PGP_MESSAGE = "PGP MESSAGE";

	/** Our own name/place for "PUBLIC KEY BLOCK" format. */
	public static final String PGP_PUBLIC_KEY_BLOCK = "PGP PUBLIC KEY BLOCK";

}
