/*
 * A Principal that names an htpasswd group. equals and hashCode use the name alone, so a newly
 * built group with the same name is found by contains in a subject's credential set.
 */
package org.evdevia.login.htpasswd.jaas;

import java.security.Principal;
import java.util.Objects;

/**
 * A group of an htpasswd realm, as read from its group file.
 */
public class HtpasswdGroup implements Principal {
	private final String name;

	public HtpasswdGroup(String name) {
		this.name = Objects.requireNonNull(name);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof HtpasswdGroup && name.equals(((HtpasswdGroup) obj).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + name + "]";
	}
}
