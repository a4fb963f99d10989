package org.evdevia.login.oauth;

import java.time.Clock;

/**
 * A token endpoint's answer: access token and its type, lifetime (milliseconds, from expires_in),
 * scope, refresh and ID tokens, with the redirect URI and state of the request and the time it
 * was received (epoch milliseconds of the given clock).
 */
public class OAuthTokenResponse {
	private final String accessToken;
	private final String tokenType;
	private final Long expiresIn;
	private final String scope;
	private final String refreshToken;
	private final String idToken;
	private final String redirectUri;
	private final String state;
	private final long timestamp;

	public OAuthTokenResponse(String accessToken, String tokenType, Long expiresIn, String scope, String refreshToken, String idToken,
			String redirectUri, String state, Clock clock) {
		this.accessToken = accessToken;
		this.tokenType = tokenType;
		this.expiresIn = expiresIn;
		this.scope = scope;
		this.refreshToken = refreshToken;
		this.idToken = idToken;
		this.redirectUri = redirectUri;
		this.state = state;
		this.timestamp = clock.millis();
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getTokenType() {
		return tokenType;
	}

	public Long getExpiresIn() {
		return expiresIn;
	}

	public String getScope() {
		return scope;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public String getIdToken() {
		return idToken;
	}

	public String getRedirectUri() {
		return redirectUri;
	}

	public String getState() {
		return state;
	}

	public long getTimestamp() {
		return timestamp;
	}

	@Override
	public String toString() {
		return "OAuthTokenResponse [tokenType=" + tokenType + ", expiresIn=" + expiresIn + ", scope=" + scope + ", refreshToken="
				+ (refreshToken != null) + ", idToken=" + (idToken != null) + ", timestamp=" + timestamp + "]";
	}
}
