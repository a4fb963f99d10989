/*
 * Immutable DomainGroup whose full name joins domain and group with a slash; domain remote and
 * group staff give remote/staff.
 */
package org.evdevia.login.http;

import java.util.Objects;

import org.evdevia.util.sec.DomainGroup;

/**
 * A group as the HTTP controller reports it.
 */
public class HttpGroup implements DomainGroup {
	private final String group;
	private final String prettyName;
	private final String domain;

	public HttpGroup(String group, String prettyName, String domain) {
		this.group = group;
		this.prettyName = prettyName;
		this.domain = domain;
	}

	@Override
	public String getName() {
		// A null domain yields the text null/staff, because string concatenation prints null.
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

	/**
	 * Equality and hash use only domain and group, so two groups that differ just in prettyName
	 * are equal.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(domain, group);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		HttpGroup other = (HttpGroup) obj;
		return Objects.equals(domain, other.domain) && Objects.equals(group, other.group);
	}

	@Override
	public String toString() {
		return "HttpGroup[" + getName() + "]";
	}
}
