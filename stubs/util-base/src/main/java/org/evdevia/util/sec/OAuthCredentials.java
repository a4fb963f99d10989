package org.evdevia.util.sec;

import java.util.Map;

/** Stand-in: credentials that carry a bearer token and further attributes. */
public interface OAuthCredentials {
	String getBearerToken();

	Map<String, String> getAdditionalAttributes();

	String getAdditionalAttribute(String key);
}
