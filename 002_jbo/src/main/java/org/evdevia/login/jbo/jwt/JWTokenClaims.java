/*
 * Holds a token's standard claims and a map of all other claims, set once in the constructor. The
 * time claims are boxed Longs, so an absent claim can be held as null.
 */
package org.evdevia.login.jbo.jwt;

import java.util.List;
import java.util.Map;

public class JWTokenClaims {
	private final String jwtId;
	private final String issuer;
	private final String subject;
	/**
	 * Audience is a list so that several audiences can be held; the list is kept as passed, not
	 * copied.
	 */
	private final List<String> audience;
	private final Long issuedAt;
	private final Long notBefore;
	private final Long expiration;
	private final Map<String,Object> additionalClaims;
	public JWTokenClaims(String jwtId, String issuer, String subject,
			List<String> audience, Long issuedAt, Long notBefore, Long expirationTime,
			Map<String, Object> additionalClaims) {
		super();
		this.jwtId = jwtId;
		this.issuer = issuer;
		this.subject = subject;
		this.audience = audience;
		this.issuedAt = issuedAt;
		this.notBefore = notBefore;
		this.expiration = expirationTime;
		this.additionalClaims = additionalClaims;
	}
	public String getJwtId() {
		return jwtId;
	}
	public String getIssuer() {
		return issuer;
	}
	public String getSubject() {
		return subject;
	}
	public List<String> getAudience() {
		return audience;
	}
	public Long getIssuedAt() {
		return issuedAt;
	}
	public Long getNotBefore() {
		return notBefore;
	}
	public Long getExpiration() {
		return expiration;
	}
	public Map<String, Object> getAdditionalClaims() {
		return additionalClaims;
	}
	/**
	 * Looks the key up in the claims map. The map must be non-null, or this throws
	 * NullPointerException; a missing key gives null.
	 */
	public Object getAdditionalClaim(String key) {
		return additionalClaims.get(key);
	}

	@Override
	public String toString() {
		return "JWTokenClaims [jwtId=" + jwtId + ", issuer=" + issuer + ", subject=" + subject + ", audience=" + audience + ", issuedAt="
				+ issuedAt + ", notBefore=" + notBefore + ", expiration=" + expiration + ", additionalClaims=" + additionalClaims + "]";
	}
}
