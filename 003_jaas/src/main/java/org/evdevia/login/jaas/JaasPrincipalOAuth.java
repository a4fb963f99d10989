/*
 * Extends the user principal with a map of claims, from which the display name and email address
 * are read under the keys "name" and "email"; equality still depends only on user and domain.
 */
package org.evdevia.login.jaas;

import java.util.Map;

import org.evdevia.util.sec.OAuthCredentials;

public class JaasPrincipalOAuth extends JaasPrincipal implements OAuthCredentials {
	private final Map<String, String> additionalAttributes;

	public JaasPrincipalOAuth(String user, String domain, Map<String, String> additionalAttributes) {
		super(user, domain);
		this.additionalAttributes = additionalAttributes;
	}

	@Override
	public String getPrettyName() {
		final String ret = getAdditionalAttribute("name");
		// Falls back to the plain user name when there is no "name" claim.
		return ret == null ? super.getPrettyName() : ret;
	}

	@Override
	public String getEMailAddress() {
		return getAdditionalAttribute("email");
	}

	@Override
	public String getBearerToken() {
		return null;
	}
	
	@Override
	public Map<String, String> getAdditionalAttributes() {
		return additionalAttributes;
	}
	
	@Override
	public String getAdditionalAttribute(String key) {
		// A null map is tolerated, so lookups then return null instead of failing.
		if (additionalAttributes == null)
			return null;
		
		return additionalAttributes.get(key);
	}
}
