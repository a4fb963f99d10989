/*
 * Represents a group within a domain; equality and hashing combine domain and group name, so
 * groups with the same name in different domains stay distinct.
 */
package org.evdevia.login.jaas;

import java.util.Objects;

import org.evdevia.util.sec.DomainGroup;

public class JaasGroup implements DomainGroup {
	private final String group;
	private final String domain;

	public JaasGroup(String group, String domain) {
		this.group = group;
		this.domain = domain;
	}

	@Override
	public String getName() {
		// Joins domain and group with a slash, e.g. domain "corp" and group "admins" give
		// "corp/admins"; a null part appears as "null".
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
	public int hashCode() {
		return Objects.hash(domain, group);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		JaasGroup other = (JaasGroup) obj;
		return Objects.equals(domain, other.domain) && Objects.equals(group, other.group);
	}

	@Override
	public String toString() {
		return "JaasGroup[" + getName() + "]";
	}

}
