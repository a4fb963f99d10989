/*
 * Represents a group inside a login domain, whose full name joins domain and group name with a
 * slash. For example, domain "corp" and group "admins" give "corp/admins".
 */
package org.evdevia.login.oauth;

import org.evdevia.util.sec.DomainGroup;

public class OAuthGroup implements DomainGroup {
	private final String domain;
	private final String groupName;

	public OAuthGroup(String domain, String groupName) {
		this.domain = domain;
		this.groupName = groupName;
	}

	@Override
	public String getName() {
		return domain + "/" + groupName;
	}

	@Override
	public String getGroupName() {
		return groupName;
	}

	@Override
	public String getDomain() {
		return domain;
	}

	@Override
	public String toString() {
		return "OAuthGroup [" + getName() + "]";
	}
}
