/*
 * Holds one pending OAuth login, identified by its state string and locale, until a token response
 * or an error is committed. A domain can be chosen once through init, which also resets the
 * expiry, and at most one of setResponse or setError may then commit, waking every thread blocked
 * in waitForResponse. All mutable fields are read and written under the object's monitor.
 */
package org.evdevia.login.oauth;

import java.util.Locale;

public class AuthState {
	private final String state;
	private final Locale locale;
	private String domain;
	private long expires;
	private OAuthTokenErrorResponse error;
	private OAuthTokenResponse response;

	public AuthState(String state, long expires, Locale locale) {
		super();
		this.state = state;
		this.domain = null;
		this.expires = expires;
		this.locale = locale;
	}

	public synchronized void init(String newDomain, long newExpires) {
		if (domain != null)
			throw new IllegalStateException("Cannot select domain twice.");
		this.domain = newDomain;
		this.expires = newExpires;
	}

	public String getState() {
		return state;
	}

	public synchronized String getDomain() {
		return domain;
	}
	
	public synchronized long getExpires() {
		return expires;
	}

	public Locale getLocale() {
		return locale;
	}

	private void checkState() {
		if (response != null || error != null)
			throw new IllegalStateException("Cannot commit state twice.");
	}

	public synchronized void setError(OAuthTokenErrorResponse error) {
		checkState();
		this.error = error;
		notifyAll();
	}

	public synchronized void setResponse(OAuthTokenResponse response) {
		checkState();
		this.response = response;
		notifyAll();
	}

	public synchronized OAuthTokenResponse waitForResponse(long timeout) throws OAuthTokenErrorResponse, InterruptedException {
		if (response != null)
			return response;
		if (error != null)
			throw error;
		// A timeout of zero or less returns null at once, because wait(0) would block with no
		// limit.
		if (timeout > 0) {
			wait(timeout);
			if (response != null)
				return response;
			if (error != null)
				throw error;
		}
		// Null means nothing was committed yet, which includes a wake-up that comes before either
		// setter has run.
		return null;
	}
}
