package org.evdevia.login.adapter.http;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;

/**
 * One browser session: its ID (the session cookie's value), locale, time zone and sliding expiry,
 * and the MFA state of each mechanism the user logged in through.
 */
public class LoginInfo {
	private final String sessionId;
	private final boolean fromOAuth;
	private final Map<String, MFAState> mfaStates = new HashMap<>();
	private Locale locale;
	private TimeZone timeZone;
	private long expires;

	public LoginInfo(String sessionId, Locale locale, TimeZone timeZone, boolean fromOAuth) {
		this.sessionId = sessionId;
		this.locale = locale;
		this.timeZone = timeZone;
		this.fromOAuth = fromOAuth;
	}

	public String getSessionId() {
		return sessionId;
	}

	public boolean isFromOAuth() {
		return fromOAuth;
	}

	public synchronized Locale getLocale() {
		return locale;
	}

	public synchronized void setLocale(Locale locale) {
		this.locale = locale;
	}

	public synchronized TimeZone getTimeZone() {
		return timeZone;
	}

	public synchronized void setTimeZone(TimeZone timeZone) {
		this.timeZone = timeZone;
	}

	public synchronized void addMFAState(String mechanism, MFAState mfaState) {
		mfaStates.put(mechanism, mfaState);
	}

	public synchronized MFAState getMFAState(String mechanism) {
		return mfaStates.get(mechanism);
	}

	/** Drops the mechanism's state; true when no mechanism is left. */
	public synchronized boolean removeMFAState(String mechanism) {
		mfaStates.remove(mechanism);
		return mfaStates.isEmpty();
	}

	public synchronized long getExpires() {
		return expires;
	}

	/** Sliding expiry, checked by LoginInfoCache.gc. */
	public synchronized void touch(long maxAge) {
		expires = System.currentTimeMillis() + maxAge;
	}

	public synchronized String getPrincipalsInfo() {
		return mfaStates.entrySet().stream().map(e -> e.getKey() + ":" + e.getValue().getPrincipal().getName())
				.collect(Collectors.joining(", ", "[", "]"));
	}
}
