/*
 * Identifies a user by user name and domain, the pair that both equality and hashing use, which
 * lets instances serve as map keys for stored groups.
 */
package org.evdevia.login.jaas;

import java.util.Objects;

import org.evdevia.util.sec.DomainPrincipal;

public class JaasPrincipal implements DomainPrincipal {
	private final String user;
	private final String domain;
	
	public JaasPrincipal(String user, String domain) {
		this.user = user;
		this.domain = domain;
	}

	@Override
	public String getName() {
		// Qualified name, e.g. user "user1" in domain "corp" gives "corp/user1".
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
		return user;
	}

	@Override
	public String getEMailAddress() {
		// JAAS has no email address
		return null;
	}

	@Override
	public int hashCode() {
		return Objects.hash(domain, user);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing exact classes means a JaasPrincipalOAuth never equals a JaasPrincipal with the
		// same user and domain.
		if (getClass() != obj.getClass())
			return false;
		JaasPrincipal other = (JaasPrincipal) obj;
		return Objects.equals(domain, other.domain) && Objects.equals(user, other.user);
	}

}
