/*
 * Authenticates users against an htpasswd-backed service chosen per domain and turns a successful
 * login into a domain principal. tryLogin gets the service from the injected factory and checks
 * the password. It then converts the user's groups into JaasGroup objects tagged with the login
 * domain and returns a plain or claim-carrying principal depending on whether the service returns
 * claims. Group lists are remembered in a concurrent map keyed by user and domain, which getGroups
 * later reads, so groups are known only for users who have logged in to this instance.
 */
package org.evdevia.login.jaas;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.evdevia.login.htpasswd.jaas.HtpasswdAuthServiceFactory;
import org.evdevia.login.htpasswd.jaas.HtpasswdGroup;
import org.evdevia.login.htpasswd.jaas.IHtpasswdAuthService;
import org.evdevia.util.sec.DomainGroup;
import org.evdevia.util.sec.DomainPasswordLoginService;
import org.evdevia.util.sec.DomainPrincipal;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JaasDomainPasswordLoginService implements DomainPasswordLoginService {
	private static final Logger log = LoggerFactory.getLogger(JaasDomainPasswordLoginService.class);
	
	private String defaultDomain;
	private HtpasswdAuthServiceFactory htpasswdFactory;
	/**
	 * Filled only by tryLogin; an entry is replaced by a later login of the same user that has
	 * groups, and kept when a later login has none.
	 */
	private final Map<JaasPrincipal, List<DomainGroup>> userGroups = new ConcurrentHashMap<>();
	
	public JaasDomainPasswordLoginService() {
	}

	public DomainPrincipal tryLogin(String domain, String username, String password) {
		try {
			// The factory must be set through setHtpasswdFactory before the first login; otherwise
			// the resulting exception reaches the catch below and the login returns null.
			final IHtpasswdAuthService svc = htpasswdFactory.getServiceConfigurable(domain);
			if (!svc.authenticate(username, password.toCharArray()))
				return null;
			final List<HtpasswdGroup> htpasswdGroups = svc.getUserGroups(username);
			List<DomainGroup> groups = null;
			if (htpasswdGroups != null) {
				groups = new ArrayList<>(htpasswdGroups.size());
				// Each group is tagged with the login domain, so group "admins" from domain "corp"
				// gets the name "corp/admins".
				for (HtpasswdGroup grp : htpasswdGroups)
					groups.add(new JaasGroup(grp.getName(), domain));
			}
			
			final Map<String, String> additionalAttributes = svc.getUserClaims(username);
			final JaasPrincipal ret;
			// When claims are present, JaasPrincipalOAuth is used, which reads its display name
			// and email from them; without claims a plain JaasPrincipal is returned.
			if (additionalAttributes == null) {
				ret = new JaasPrincipal(username, domain);
				if (groups != null) {
					log.info("User [{}] is member of groups {}.", username, groups);
					userGroups.put(ret, groups);
				}
				log.info("Successful login of user [{}] to domain [{}].", username, domain);
			} else {
				ret = new JaasPrincipalOAuth(username, domain, Collections.unmodifiableMap(additionalAttributes));
				log.info("Successful login of user [{}] to domain [{}] with additional attributes [{}].", username, domain, additionalAttributes);
				if (groups != null) {
					log.info("User [{}] is member of groups {}.", username, groups);
					// groups are keyed by a plain principal, so getGroups() can look them up
					userGroups.put(new JaasPrincipal(username, domain), groups);
				}
			}
			return ret;
		} catch (Exception e) {
			if (log.isDebugEnabled())
				log.debug("Caught exception during JAAS authentication", e);
			log.error("Invalid login of user [{}] to domain [{}].", username, domain);
			return null;
		}
	}

	@Override
	public synchronized String getDefaultDomain() {
		return defaultDomain;
	}

	/**
	 * @param defaultDomain
	 *            the defaultDomain to set
	 */
	public synchronized void setDefaultDomain(String defaultDomain) {
		this.defaultDomain = defaultDomain;
	}

	@Override
	public List<String> getDomains() {
		// A new list is built on each call; it holds only the default domain, or nothing when that
		// is null or empty.
		final Vector<String> domains = new Vector<>();
		final String defaultDomain = getDefaultDomain();
		if (defaultDomain != null && defaultDomain.length() > 0)
			domains.add(defaultDomain);
		return domains;
	}

	@Override
	public void changePassword(String domain, String username, String oldPassword, String newPassword) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void deactivateUser(String domain, String username, String reason) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<DomainGroup> getGroups(String domain, String userName) {
		// Returns null for users without a stored group list; the key must be a plain
		// JaasPrincipal because JaasPrincipal.equals compares exact classes, so an OAuth principal
		// would never match.
		return userGroups.get(new JaasPrincipal(userName, domain));
	}

	@Override
	public List<DomainPrincipal> getGroupMembers(String domain, String groupName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getSupportedFeatures(String domain) {
		return 16;
	}

	@Override
	public DomainPrincipal searchUser(String domain, String username) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void sendPassword(String domain, String username) {
		throw new UnsupportedOperationException();
	}

	/**
	 * @param htpasswdFactory the htpasswdFactory to set
	 */
	public void setHtpasswdFactory(HtpasswdAuthServiceFactory htpasswdFactory) {
		this.htpasswdFactory = htpasswdFactory;
	}
}
