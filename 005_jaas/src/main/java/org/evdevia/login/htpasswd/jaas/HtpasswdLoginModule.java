/*
 * JAAS login module that checks users against one realm's htpasswd data. initialize reads the
 * realm from the jaas.realmName option; login asks the callback handler for name and password, or
 * only the name when the subject already holds a single htpasswd principal, and fetches groups and
 * claims from the factory's shared service. commit adds a principal, the groups and the claims map
 * to the subject, and logout takes them out again. The service is fetched on each login, so edited
 * files take effect at the next login.
 */
package org.evdevia.login.htpasswd.jaas;

import java.io.IOException;
import java.security.Principal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HtpasswdLoginModule implements LoginModule {
	private static final Logger log = LoggerFactory.getLogger(HtpasswdLoginModule.class);

	/**
	 * Set in initialize from the jaas.realmName option; selects which realm files the factory
	 * loads.
	 */
	private String realm;

	private Subject subject;
	private CallbackHandler handler;
	private Map<String, ?> options;
	@SuppressWarnings("unused")
	private Map<String, ?> sharedState;

	/**
	 * Result of the last login; commit and logout act only when it is true, and logout resets it.
	 */
	private boolean succeeded;
	private String name;
	private List<HtpasswdGroup> groups;
	private Map<String, String> claims;
	
	private IHtpasswdAuthService getService() throws LoginException {
		return HtpasswdAuthServiceFactory.getService(this.realm);
	}

	public HtpasswdLoginModule() {
		if (log.isDebugEnabled()) {
			log.debug("HtpasswdLoginModule constructed.");
		}
	}

	@Override
	public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState,
			Map<String, ?> options) {
		this.subject = subject;
		this.options = options;
		this.handler = callbackHandler;
		this.sharedState = sharedState;
		if (log.isDebugEnabled()) {
			log.debug("HtpasswdLoginModule initialized with options [{}] and shared state [{}]", options, sharedState);
		}
		// A missing option fails here rather than at login, and a value that is not a String makes
		// the cast throw ClassCastException.
		this.realm = (String) this.options.get("jaas.realmName");
		if (this.realm == null) {
			throw new IllegalArgumentException("LoginModule parameters contain no [jaas.realmName] option.");
		}
	}

	@Override
	public boolean login() throws LoginException {
		// If exactly one principal is already present and it is an htpasswd
		// principal, it is taken as a pre-authenticated user of this realm and
		// only the name is checked; otherwise name and password are requested.
		
		Set<Principal> preauthenticated = this.subject.getPrincipals();
		final String prename;
		final Callback[] callbacks;
		// Only a subject with exactly one principal, and that one of this type, takes this path;
		// any other principal set asks for a password.
		if (preauthenticated.size() == 1 && preauthenticated.iterator().next() instanceof HtpasswdPrincipal) {
			HtpasswdPrincipal principal = (HtpasswdPrincipal) preauthenticated.iterator().next();
			if (!this.realm.equals(principal.getRealm())) {
				throw new LoginException(
						"Realm [" + principal.getRealm() + "] of pre-authenticated user differs from [" + this.realm + "]");
			}
			prename = principal.getName();
			if (log.isDebugEnabled()) {
				log.debug("login() called with pre-authenticated user[{}].", prename);
			}
			// Only a name is requested; it must equal the pre-authenticated name for login to
			// succeed.
			callbacks = new Callback[1];
			callbacks[0] = new NameCallback("Name");
		} else {
			if (log.isDebugEnabled()) {
				log.debug("login() called without pre-authenticated user.");
			}
			prename = null;
			callbacks = new Callback[2];
			callbacks[0] = new NameCallback("Name");
			callbacks[1] = new PasswordCallback("Password", false);
		}
		try {
			this.handler.handle(callbacks);
		} catch (IOException e) {
			throw new LoginException(e.getMessage());
		} catch (UnsupportedCallbackException e) {
			throw new LoginException(e.getMessage());
		}
		final boolean result;
		final String name = ((NameCallback) callbacks[0]).getName();
		// Fetched after the callbacks on every login, so a stale realm is rebuilt before the
		// check.
		IHtpasswdAuthService svc =  getService();
		if (prename == null) {
			char[] password = ((PasswordCallback) callbacks[1]).getPassword();
			if (log.isDebugEnabled()) {
				log.debug("login() is checking password for user [{}].", name);
			}
			result = svc.authenticate(name, password);
			if (log.isDebugEnabled()) {
				log.debug("login() has checked password for user [{}] with result [{}].", name,
						result);
			}
		} else {
			if (log.isDebugEnabled()) {
				log.debug("login() is checking pre-authenticated user [{}].", name);
			}
			// No password is checked here: success means the handler returned the same name as the
			// existing principal.
			result = prename.equals(name);
			if (log.isDebugEnabled()) {
				log.debug("login() has checked pre-authenticated user [{}] with result [{}].", name,
						result);
			}
		}

		this.succeeded = result;
		this.name = name;
		// Groups and claims are fetched even after a failed check; commit ignores them then.
		this.groups = svc.getUserGroups(this.name);
		this.claims = svc.getUserClaims(this.name);
		return result;
	}

	@Override
	public boolean commit() throws LoginException {
		// On success each group goes in as its own public credential and the claims as one map; a
		// user with neither gets just the principal.
		if (this.succeeded) {
			subject.getPrincipals().add(new HtpasswdPrincipal(this.name, this.realm));
			if (this.groups != null)
				subject.getPublicCredentials().addAll(this.groups);
			if (this.claims != null)
				subject.getPublicCredentials().add(this.claims);
			return true;
		}
		return false;
	}

	@Override
	public boolean abort() throws LoginException {
		// login never changes the subject, so there is nothing to undo here.
		return true;
	}

	@Override
	public boolean logout() throws LoginException {
		boolean ret = this.succeeded;
		if (ret) {
			// Removal uses a newly built principal with the same name and realm, and the claims
			// map is found by map equality.
			subject.getPrincipals().remove(new HtpasswdPrincipal(this.name, this.realm));
			if (this.groups != null)
				subject.getPublicCredentials().removeAll(this.groups);
			if (this.claims != null)
				subject.getPublicCredentials().remove(this.claims);
		}
		// Reset so a repeated logout returns false and removes nothing.
		this.succeeded = false;
		return ret;
	}
}
