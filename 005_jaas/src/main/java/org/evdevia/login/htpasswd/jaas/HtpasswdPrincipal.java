/*
 * A Principal for an htpasswd user within a realm. Both parts must be non-null, so equals and
 * hashCode never meet null, and users with the same name in different realms stay distinct.
 * toString shows realm/name.
 */
package org.evdevia.login.htpasswd.jaas;

import java.security.Principal;
import java.util.Objects;

/**
 * A user of an htpasswd realm.
 */
public class HtpasswdPrincipal implements Principal {
	private final String name;
	private final String realm;

	public HtpasswdPrincipal(String name, String realm) {
		this.name = Objects.requireNonNull(name);
		this.realm = Objects.requireNonNull(realm);
	}

	@Override
	public String getName() {
		return name;
	}

	public String getRealm() {
		return realm;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof HtpasswdPrincipal))
			return false;
		HtpasswdPrincipal other = (HtpasswdPrincipal) obj;
		return name.equals(other.name) && realm.equals(other.realm);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, realm);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + realm + "/" + name + "]";
	}
}
