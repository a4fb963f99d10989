/*
 * Shared string values for credential type, user verification and attestation.
 */
package org.evdevia.login.jbo.webauthn;

public interface Constants {
	public static final String PUBLIC_KEY_TYPE = "public-key";
	
	public static final String USER_VERIFICATION_DISCOURAGED = "discouraged";
	public static final String ATTESTATION_DIRECT = "direct";
}
