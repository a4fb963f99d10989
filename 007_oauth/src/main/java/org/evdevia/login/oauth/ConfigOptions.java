package org.evdevia.login.oauth;

import java.util.EnumSet;

/**
 * Per-domain switches, given in the domain's "options" setting as names separated by commas or
 * spaces.
 */
public enum ConfigOptions {
	/** Access tokens are JWTs and are validated like ID tokens. */
	jwtAccessToken,
	/** Logout ends the local session only and renders the logout page, without the provider's logout. */
	renderUserLogout,
	/** The client authenticates at the token endpoint with HTTP Basic instead of form parameters. */
	basicAuthCredentials,
	/** The user's locale is passed on to the provider's login page. */
	propagateLocale,
	/** A reverse proxy in front gives the redirect URI's scheme and host. */
	reverseProxyIntegrated,
	/** Access tokens whose audience or issuer do not match are accepted with a warning. */
	lenientAccessTokenCheck;

	public static EnumSet<ConfigOptions> parseOptions(String options) {
		EnumSet<ConfigOptions> ret = EnumSet.noneOf(ConfigOptions.class);
		if (options != null)
			for (String option : options.trim().split("[\\s,]+"))
				if (!option.isEmpty())
					ret.add(ConfigOptions.valueOf(option));
		return ret;
	}
}
