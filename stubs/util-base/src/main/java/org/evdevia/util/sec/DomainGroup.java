package org.evdevia.util.sec;

import java.security.Principal;

/** Stand-in: a group of a login domain. */
public interface DomainGroup extends Principal {
	String getGroupName();

	String getDomain();
}
