/*
 * An immutable directory user that implements DomainPrincipal. It carries the login name, the
 * domain, a display name and an optional e-mail address; the name it reports joins domain and
 * user.
 */
package org.evdevia.login.ldap;

import org.evdevia.util.sec.DomainPrincipal;

public class AdsPrincipal implements DomainPrincipal {
	
	private final String user;
	private final String domain;
	private final String prettyName;
	private final String eMailAddress;

	public AdsPrincipal(String user, String domain, String prettyName, String eMailAddress) {
		this.user = user;
		this.domain = domain;
		this.prettyName = prettyName;
		this.eMailAddress = eMailAddress;
	}

	/**
	 * Qualifies the user by domain, for example "corp/bob". getUserName returns just "bob".
	 */
	public String getName() {
		return domain + "/" + user;
	}
	
	public String getUserName() {
		return user;
	}
	
	public String getDomain() {
		return domain;
	}
	
	@Override
	public String toString() {
		return "AdsPrincipal[" + getName() + "]";
	}

	public String getPrettyName() {
		return prettyName;
	}

	public String getEMailAddress() {
		return eMailAddress;
	}
}
