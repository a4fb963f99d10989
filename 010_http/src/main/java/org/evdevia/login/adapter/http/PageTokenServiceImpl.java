package org.evdevia.login.adapter.http;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import jakarta.servlet.http.HttpServletRequest;

import org.evdevia.svc.api.ConfigWrapper;
import org.evdevia.util.http.sec.PageTokenService;

/**
 * Page tokens guard the login form against cross-site posts: each served page gets a fresh token,
 * which stays valid for sessionTimeout minutes, so the steps of one multi-step login can post it
 * again. At most maxPageTokens are kept; beyond that the oldest is dropped.
 */
public class PageTokenServiceImpl implements PageTokenService, Consumer<ConfigWrapper> {
	private final Map<String, Long> expiryByToken = new LinkedHashMap<>();
	private TokenGenerator tokenGenerator;
	private long maxAge = LoginServiceListener.DEFAULT_SESSION_TIMEOUT * 60000L;
	private int maxPageTokens = LoginServiceListener.DEFAULT_MAX_PAGE_TOKENS;

	@Override
	public synchronized void accept(ConfigWrapper config) {
		maxAge = config.getInt("sessionTimeout", LoginServiceListener.DEFAULT_SESSION_TIMEOUT) * 60000L;
		maxPageTokens = config.getInt("maxPageTokens", LoginServiceListener.DEFAULT_MAX_PAGE_TOKENS);
	}

	@Override
	public String getPageToken(HttpServletRequest req) {
		final String token = tokenGenerator.generateToken();
		synchronized (this) {
			expiryByToken.put(token, System.currentTimeMillis() + maxAge);
			final Iterator<String> oldest = expiryByToken.keySet().iterator();
			while (expiryByToken.size() > maxPageTokens) {
				oldest.next();
				oldest.remove();
			}
		}
		return token;
	}

	@Override
	public synchronized boolean checkPageToken(HttpServletRequest req, String pageToken) {
		final Long expires = pageToken == null ? null : expiryByToken.get(pageToken);
		return expires != null && expires > System.currentTimeMillis();
	}

	/** Drops the expired tokens. */
	public synchronized void gc() {
		final long now = System.currentTimeMillis();
		expiryByToken.values().removeIf(expires -> expires <= now);
	}

	public void setTokenGenerator(TokenGenerator tokenGenerator) {
		this.tokenGenerator = tokenGenerator;
	}
}
