/*
 * Immutable DomainPrincipal for a user of the HTTP controller; getName joins domain and user with
 * a slash, so domain remote and user alice give remote/alice.
 */
package org.evdevia.login.http;

import java.util.Objects;

import org.evdevia.util.sec.DomainPrincipal;

/**
 * A user as the HTTP controller reports it.
 */
public class HttpPrincipal implements DomainPrincipal {
	private final String user;
	private final String prettyName;
	private final String domain;
	private final String eMailAddress;

	public HttpPrincipal(String user, String prettyName, String domain, String eMailAddress) {
		this.user = user;
		this.prettyName = prettyName;
		this.domain = domain;
		this.eMailAddress = eMailAddress;
	}

	@Override
	public String getName() {
		return domain + "/" + user;
	}

	@Override
	public String getUserName() {
		return user;
	}

	@Override
	public String getDomain() {
		return domain;
	}

	@Override
	public String getPrettyName() {
		return prettyName;
	}

	@Override
	public String getEMailAddress() {
		return eMailAddress;
	}

	/**
	 * Identity is domain plus user only. The same user reported with another pretty name or mail
	 * address is equal and hashes alike, so sets and maps keep one entry.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(domain, user);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		HttpPrincipal other = (HttpPrincipal) obj;
		return Objects.equals(domain, other.domain) && Objects.equals(user, other.user);
	}

	@Override
	public String toString() {
		return "HttpPrincipal[" + getName() + "]";
	}
}
