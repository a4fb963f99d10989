/*
 * Holds one session's login state: tokens, principal, locale, time zone and an expiry stamp, with
 * access to mutable state synchronized on the instance. A small state machine coordinates token
 * refresh. checkTokenValidity hands the response to the single caller that must refresh and marks
 * the state UPDATING, so later callers wait on the monitor. setCredentials ends the refresh, sets
 * CURRENT or FAILED, and wakes the waiters. Before the first setCredentials the state is null, so
 * checkTokenValidity throws.
 */
package org.evdevia.login.oauth;

import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeoutException;

import org.evdevia.login.jbo.jwt.JWTokenClaims;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginInfo {
	private final static Logger log = LoggerFactory.getLogger(LoginInfo.class);

	private final String				sessionId;
	private OAuthPrincipal				principal;
	private OAuthTokenResponse 			response;
	private Locale						locale;
	private TimeZone					timeZone;
	private long						expires;
	private RefreshState				refreshState;
	
	public LoginInfo(String sessionId, Locale locale, TimeZone timeZone) {
		super();
		this.sessionId = sessionId;
		this.locale = locale;
		this.timeZone = timeZone;
	}
	
	public String getSessionId() {
		return sessionId;
	}

	public synchronized OAuthPrincipal getPrincipal() {
		return principal;
	}
	
	public synchronized OAuthTokenResponse getResponse() {
		return response;
	}

	/**
	 * A null response or a null principal marks the refresh as failed. notifyAll releases threads
	 * blocked in checkTokenValidity.
	 */
	public synchronized void setCredentials(OAuthTokenResponse response, OAuthPrincipal principal) {
		this.response = response;
		this.principal = principal;
		if (this.response != null && this.principal != null) 
			this.refreshState = RefreshState.CURRENT;
		else 
			this.refreshState = RefreshState.FAILED;
		notifyAll();
	}

	public synchronized Locale getLocale() {
		return locale;
	}

	public synchronized TimeZone getTimeZone() {
		return timeZone;
	}

	/**
	 * Returns null while the tokens are valid. Returns the current response when they have expired
	 * and a refresh token exists; that caller then owns the refresh and must call setCredentials.
	 * If another refresh is running, it waits at most timeout ms, and it throws TimeoutException
	 * if the state is still not CURRENT afterwards or the wait is interrupted.
	 */
	public synchronized OAuthTokenResponse checkTokenValidity(long timeout) throws TimeoutException {
		if (refreshState == RefreshState.UPDATING) {
			try {
				wait(timeout);
			}
			catch (final InterruptedException e) {
				throw new TimeoutException();
			}
		}
		if (refreshState != RefreshState.CURRENT) {
			throw new TimeoutException("Refresh of tokens for principal [" + getPrincipalsInfo() + "] failed in a concurrent operation.");
		}
		
		boolean expired = false;
		final long now = System.currentTimeMillis();
		if (response.getExpiresIn() != null) {
			// Expiry is timestamp plus expires-in, compared with wall-clock millis; for example,
			// 1000000 plus 3600000 expires at 4600000.
			final long watermark = response.getTimestamp() + response.getExpiresIn();
			if (watermark <= now) {
				log.info("access token for principal [{}] expired by response timeout.", principal.getName());
				expired = true;
			}
		}
		if (!expired && principal.getIdToken() != null) {
			final JWTokenClaims claims = principal.getIdToken().getClaimSet();
			if (claims.getExpiration() != null && claims.getExpiration() <= now) {
				log.info("ID token for principal [{}] expired by expiration claim.", principal.getName());
				expired = true;
			}
		}
		if (expired) {
			if (response.getRefreshToken() == null) {
				throw new TimeoutException("ID token for principal [" + principal.getName() + "] expired without a refresh token.");
			}
			else {
				refreshState = RefreshState.UPDATING;
				return response;
			}
		}
		else {
			return null;
		}
	}

	public synchronized long getExpires() {
		return expires;
	}

	/**
	 * Sets an absolute expiry of now plus maxAge ms, so repeated calls slide the deadline forward.
	 */
	public synchronized void touch(long maxAge) {
		expires = System.currentTimeMillis() + maxAge;
	}

	public synchronized String getPrincipalsInfo() {
		if (principal == null)
			return "<no principal>";
		return principal.getName();
	}

}
