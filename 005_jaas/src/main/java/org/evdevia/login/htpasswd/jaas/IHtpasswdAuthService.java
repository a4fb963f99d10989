/*
 * Password check plus per-user group and claim lookups that the login module needs from a realm.
 */
package org.evdevia.login.htpasswd.jaas;

import java.util.List;
import java.util.Map;

public interface IHtpasswdAuthService {
	boolean authenticate(final String username, final char[] password);

	List<HtpasswdGroup> getUserGroups(String username);

	Map<String, String> getUserClaims(String username);
}
