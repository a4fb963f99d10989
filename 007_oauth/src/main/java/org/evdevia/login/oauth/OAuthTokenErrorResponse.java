/*
 * Carries an OAuth error as a checked exception, built either from the fields of a token
 * endpoint's error answer or from an i18n key whose text, looked up in the given Messages, becomes
 * the description. The exception message joins the error and the description, and toString lists
 * every field, including the error codes through Arrays.toString.
 */
package org.evdevia.login.oauth;

import java.util.Arrays;

import org.evdevia.util.aop.i18n.Messages;

/**
 * An OAuth error (RFC 6749, 5.2) from a token endpoint, or raised here with an i18n key as error
 * and its text as description.
 */
public class OAuthTokenErrorResponse extends Exception {
	private static final long serialVersionUID = 1L;

	private final String error;
	private final String errorDescription;
	private final String errorUri;
	private final String timestamp;
	private final String traceId;
	private final String correlationId;
	private final long[] errorCodes;

	public OAuthTokenErrorResponse(String error, String errorDescription, String errorUri, String timestamp, String traceId,
			String correlationId, long[] errorCodes) {
		// Example: error invalid_grant with description expired gives the message "invalid_grant:
		// expired"; with a null description it is just "invalid_grant".
		super(error + (errorDescription == null ? "" : ": " + errorDescription));
		this.error = error;
		this.errorDescription = errorDescription;
		this.errorUri = errorUri;
		this.timestamp = timestamp;
		this.traceId = traceId;
		this.correlationId = correlationId;
		this.errorCodes = errorCodes;
	}

	public OAuthTokenErrorResponse(String i18nKey, Messages i18n) {
		// The key stays as the error, so getError() gives a fixed code such as
		// openid-token-invalid-audience that callers can compare; all other fields stay null.
		this(i18nKey, i18n.getString(i18nKey), null, null, null, null, null);
	}

	public String getError() {
		return error;
	}

	public String getErrorDescription() {
		return errorDescription;
	}

	public String getErrorUri() {
		return errorUri;
	}

	@Override
	public String toString() {
		return "OAuthTokenErrorResponse [error=" + error + ", errorDescription=" + errorDescription + ", errorUri=" + errorUri
				+ ", timestamp=" + timestamp + ", traceId=" + traceId + ", correlationId=" + correlationId + ", errorCodes="
				+ Arrays.toString(errorCodes) + "]";
	}
}
