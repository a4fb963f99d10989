/*
 * An immutable directory group that implements DomainGroup. It holds the group name, its domain
 * and a display name, and builds its qualified name from the domain and the group name.
 */
package org.evdevia.login.ldap;

import org.evdevia.util.sec.DomainGroup;

public class AdsGroup implements DomainGroup {
	
	private final String group;
	private final String domain;
	private final String prettyName;
	
	public AdsGroup(String groupName, String domain, String prettyName) {
		group = groupName;
		this.domain = domain;
		this.prettyName = prettyName;
	}
	
	/**
	 * Qualifies the group by its domain, for example group "admins" in "corp" gives "corp/admins".
	 */
	public String getName() {
		return domain + "/" + group;
	}
	
	@Override
	public String getGroupName() {
		return group;
	}
	
	@Override
	public String getDomain() {
		return domain;
	}
	
	@Override
	public String toString() {
		return "AdsGroup[" + getName() + "]";
	}

	public String getPrettyName() {
		return prettyName;
	}
}
