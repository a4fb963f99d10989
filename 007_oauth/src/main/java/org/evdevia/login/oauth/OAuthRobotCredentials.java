/*
 * Holds a bearer token, optional extra attributes and a refresh interval in milliseconds, and
 * returns them through the OAuthCredentials accessors.
 */
package org.evdevia.login.oauth;

import java.util.Collections;
import java.util.Map;

import org.evdevia.util.sec.OAuthCredentials;

public class OAuthRobotCredentials implements OAuthCredentials {

	private final String bearerToken;

	final private Map<String, String> additionalAttributes;

	final private long refreshMillis;
	
	public OAuthRobotCredentials(String bearerToken, Map<String, String> additionalAttributes, long refreshMillis) {
		super();
		this.bearerToken = bearerToken;
		this.additionalAttributes = additionalAttributes;
		this.refreshMillis = refreshMillis;
	}

	@Override
	public String getBearerToken() {
		return bearerToken;
	}

	@Override
	public Map<String, String> getAdditionalAttributes() {
		// A null map yields null, not an empty map. The returned view is read-only but reflects
		// later changes to the map given to the constructor, because the field keeps that map
		// without copying it.
		if (additionalAttributes == null)
			return null;
		return Collections.unmodifiableMap(additionalAttributes);
	}

	@Override
	public String getAdditionalAttribute(String key) {
		if (additionalAttributes == null)
			return null;
		return additionalAttributes.get(key);
	}

	/**
	 * The refresh interval is returned as given; the constructor does not check its range.
	 */
	public long getRefreshMillis() {
		return refreshMillis;
	}

	@Override
	public String toString() {
		return "OAuthRobotCredentials [bearerToken=" + bearerToken + ", additionalAttributes=" + additionalAttributes + ", refreshMillis="
				+ refreshMillis + "]";
	}
	
	

}
