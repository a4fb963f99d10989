package org.evdevia.util.sec;

import java.security.Principal;

/** Stand-in: a user of a login domain. */
public interface DomainPrincipal extends Principal {
	String getUserName();

	String getDomain();

	String getPrettyName();

	String getEMailAddress();
}
