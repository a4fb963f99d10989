/*
 * Holds one LDAP domain's directory settings as an immutable value. The constructor takes every
 * setting by position and each getter returns it unchanged, with no defaults, checks or derived
 * values applied here.
 */
package org.evdevia.login.ldap;

import java.net.PasswordAuthentication;
import java.net.URI;

/**
 * The directory settings of one LDAP domain, built by ConfigurationService. The bind credentials are
 * null when the domain binds anonymously.
 */
public class DomainConfig {
	private final String domain;
	/**
	 * The test configuration puts the scheme, host, port and directory suffix into this URI, with
	 * the suffix as its path.
	 */
	private final URI controllerUri;
	private final PasswordAuthentication bindCredentials;
	private final String authMethod;
	private final String userAttribute;
	private final String groupAttribute;
	private final String prettyNameAttribute;
	private final String eMailAddressAttribute;
	private final String mobileAttribute;
	/**
	 * When the configuration leaves this unset, the test shows a login still succeeding, with the
	 * principal's token IDs null.
	 */
	private final String tokenIdsAttribute;
	private final boolean allowEmptyPasswords;
	private final boolean allowGroupsForDisabledUser;
	private final String authMechanism;
	/**
	 * The test configuration gives these base DNs relative, such as "ou=users", while the suffix
	 * dc=example,dc=test is in the controller URI.
	 */
	private final String baseDnToUsers;
	private final String baseDnToGroups;
	/**
	 * Both durations are plain counts of seconds, and nothing here checks that they are positive.
	 */
	private final long groupCacheSeconds;
	private final long groupTimeoutSeconds;

	/**
	 * The seventeen parameters are assigned in declaration order. Many neighbouring ones are
	 * Strings, so two swapped arguments at a call site still compile and give attributes the wrong
	 * meaning. Keep the call in ConfigurationService in this order.
	 */
	public DomainConfig(String domain, URI controllerUri, PasswordAuthentication bindCredentials, String authMethod, String userAttribute, String groupAttribute, String prettyNameAttribute, String eMailAddressAttribute, String mobileAttribute, String tokenIdsAttribute, boolean allowEmptyPasswords, boolean allowGroupsForDisabledUser, String authMechanism, String baseDnToUsers, String baseDnToGroups, long groupCacheSeconds, long groupTimeoutSeconds) {
		this.domain = domain;
		this.controllerUri = controllerUri;
		this.bindCredentials = bindCredentials;
		this.authMethod = authMethod;
		this.userAttribute = userAttribute;
		this.groupAttribute = groupAttribute;
		this.prettyNameAttribute = prettyNameAttribute;
		this.eMailAddressAttribute = eMailAddressAttribute;
		this.mobileAttribute = mobileAttribute;
		this.tokenIdsAttribute = tokenIdsAttribute;
		this.allowEmptyPasswords = allowEmptyPasswords;
		this.allowGroupsForDisabledUser = allowGroupsForDisabledUser;
		this.authMechanism = authMechanism;
		this.baseDnToUsers = baseDnToUsers;
		this.baseDnToGroups = baseDnToGroups;
		this.groupCacheSeconds = groupCacheSeconds;
		this.groupTimeoutSeconds = groupTimeoutSeconds;
	}

	public String getDomain() {
		return domain;
	}

	public URI getControllerUri() {
		return controllerUri;
	}

	public PasswordAuthentication getBindCredentials() {
		return bindCredentials;
	}

	public String getAuthMethod() {
		return authMethod;
	}

	public String getUserAttribute() {
		return userAttribute;
	}

	public String getGroupAttribute() {
		return groupAttribute;
	}

	public String getPrettyNameAttribute() {
		return prettyNameAttribute;
	}

	public String getEMailAddressAttribute() {
		return eMailAddressAttribute;
	}

	public String getMobileAttribute() {
		return mobileAttribute;
	}

	public String getTokenIdsAttribute() {
		return tokenIdsAttribute;
	}

	public boolean isAllowEmptyPasswords() {
		return allowEmptyPasswords;
	}

	public boolean isAllowGroupsForDisabledUser() {
		return allowGroupsForDisabledUser;
	}

	public String getAuthMechanism() {
		return authMechanism;
	}

	public String getBaseDnToUsers() {
		return baseDnToUsers;
	}

	public String getBaseDnToGroups() {
		return baseDnToGroups;
	}

	public long getGroupCacheSeconds() {
		return groupCacheSeconds;
	}

	public long getGroupTimeoutSeconds() {
		return groupTimeoutSeconds;
	}
}
