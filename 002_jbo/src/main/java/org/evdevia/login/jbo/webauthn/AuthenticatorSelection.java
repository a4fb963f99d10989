/*
 * Holds the authenticator selection options shown in the JSON sample: whether a resident key is
 * required and the user verification setting as a plain string. It is immutable and serializable.
 */
package org.evdevia.login.jbo.webauthn;

import java.io.Serializable;

/**
 *  <pre>
 *    "authenticatorSelection": {
      "requireResidentKey": false,
      "userVerification": "discouraged"
    },
 *  </pre>
 */
public class AuthenticatorSelection implements Serializable {
	private static final long serialVersionUID = 6080413573364653696L;

	private final boolean requireResidentKey;
	private final String userVerification;
	
	public AuthenticatorSelection(final boolean requireResidentKey, final String userVerification) {
		this.requireResidentKey = requireResidentKey;
		this.userVerification = userVerification;
	}

	public boolean isRequireResidentKey() {
		return requireResidentKey;
	}

	public String getUserVerification() {
		return userVerification;
	}
}
