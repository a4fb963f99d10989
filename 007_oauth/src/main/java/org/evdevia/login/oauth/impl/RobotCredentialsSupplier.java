/*
 * Hands out a robot access token for one domain, caching it until its refresh time and letting
 * only one thread fetch a new one at a time. get checks the cache under the object's monitor and,
 * when a fetch is needed, sets queryRunning, then calls getInternal outside the lock. getInternal
 * picks the client-credentials or password grant from the domain configuration, validates any ID
 * token and works out the refresh time. When the fetch ends, its result (null on failure) replaces
 * the cache and waiting threads are woken. They return it, or throw if it is null.
 */
package org.evdevia.login.oauth.impl;

import java.net.PasswordAuthentication;
import java.net.URI;
import java.time.Clock;
import java.time.Instant;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import org.evdevia.login.jbo.jwt.JWToken;
import org.evdevia.login.oauth.DomainManager;
import org.evdevia.login.oauth.OAuthHttpClient;
import org.evdevia.login.oauth.OAuthRobotCredentials;
import org.evdevia.login.oauth.OAuthTokenResponse;
import org.evdevia.login.oauth.RobotGrantType;
import org.evdevia.login.oauth.TokenValidator;
import org.evdevia.login.oauth.i18n.OAuthMessages;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RobotCredentialsSupplier implements Supplier<OAuthRobotCredentials> {
	private static final Logger log = LoggerFactory.getLogger(RobotCredentialsSupplier.class);

	private final OAuthHttpClient oauthHttpClient;
	private final TokenValidator tokenValidator;
	private final DomainManager domainManager;
	private final Clock clock;
	/**
	 * Cached token, read and written only while holding this object's monitor. It is null before
	 * the first fetch and after a failed one.
	 */
	private OAuthRobotCredentials credentials;
	/**
	 * True while one thread fetches outside the lock; other callers wait on the monitor until it
	 * is cleared.
	 */
	private boolean queryRunning;

	public RobotCredentialsSupplier(OAuthHttpClient oauthHttpClient, TokenValidator _tokenValidator, DomainManager _domainManager) {
		this(oauthHttpClient, _tokenValidator, _domainManager, Clock.systemDefaultZone());
	}

	public RobotCredentialsSupplier(OAuthHttpClient oauthHttpClient, TokenValidator _tokenValidator, DomainManager _domainManager, Clock _clock) {
		this.oauthHttpClient = oauthHttpClient;
		this.tokenValidator = _tokenValidator;
		this.domainManager = _domainManager;
		this.clock = _clock;
	}

	private OAuthRobotCredentials getInternal() throws Exception {
		final String scope = domainManager.getDomainConfig().getRobotScope();
		final PasswordAuthentication clientCredentials = domainManager.getDomainConfig().getRobotCredentials();
		final URI tokenUri = domainManager.getTokenUri();
		final RobotGrantType grantType = domainManager.getDomainConfig().getRobotGrantType();
		OAuthTokenResponse resp;
		// Only client_credentials and password are handled; any other grant type, null included,
		// throws IllegalStateException.
		if (grantType == RobotGrantType.client_credentials) {
			resp = oauthHttpClient.requestRobotToken(tokenUri, scope, clientCredentials, domainManager.getDomainConfig().getOptions());
		} else if (grantType == RobotGrantType.password) {
			final PasswordAuthentication userCred = domainManager.getDomainConfig().getRobotUserCredentials();
			// The password grant needs robot user credentials in the domain config.
			if (userCred == null) {
				throw new IllegalStateException(
						"No userId given for robot flow [" + grantType + "] for domain [" + domainManager.getDomainConfig().getDomain() + "]");
			}
			resp = oauthHttpClient.requestPasswordFlowToken(tokenUri, scope, clientCredentials, userCred, domainManager.getDomainConfig().getOptions());
		} else {
			throw new IllegalStateException(
					"Unsupported robot flow [" + grantType + "] for domain [" + domainManager.getDomainConfig().getDomain() + "]");
		}

		Map<String, String> additionalAttributes = null;
		// Claims are collected only when an ID token came back; otherwise the attributes stay
		// null. Each claim value is stored as its toString form.
		if (resp.getIdToken() != null) {
			// Validate the ID token and collect its additional claims.
			final JWToken token = tokenValidator.validateRobotToken(domainManager, resp, OAuthMessages.getMessages(Locale.ENGLISH));

			final Map<String, Object> additionalClaims = token.getClaimSet().getAdditionalClaims();
			additionalAttributes = new HashMap<>();

			for (Map.Entry<String, Object> e: additionalClaims.entrySet()) {
				additionalAttributes.put(e.getKey(), e.getValue().toString());
			}
		}
		// Refresh time = response timestamp + lifetime - lifetime/10, so the token is renewed
		// after 90% of its lifetime. A lifetime of 3,600,000 gives timestamp + 3,240,000.
		long expiry = resp.getTimestamp();
		final Long maxAge = resp.getExpiresIn();
		// With no lifetime, refresh comes 60,000 ms after the timestamp.
		if (maxAge == null) {
			log.warn("Got no expiry for robot token for domain [{}], falling back to 1 minute timeout.", domainManager.getDomain());
			expiry += 60000L;
		} else {
			expiry += maxAge;
			expiry -= maxAge / 10;
		}
		return new OAuthRobotCredentials(resp.getAccessToken(), additionalAttributes, expiry);
	}

	@Override
	public OAuthRobotCredentials get() {
		try {
			OAuthRobotCredentials cred;

			synchronized (this) {
				// Another thread is already fetching, so this one waits for that result instead of
				// starting a second fetch.
				if (queryRunning) {
					if (log.isDebugEnabled()) {
						log.debug("Waiting a minute for OAuth robot token query for domain [{}] in other thread...", domainManager.getDomain());
					}
					for (;;) {
						// Waits up to a minute per round and rechecks the flag after each wake-up,
						// so spurious or timed-out wake-ups loop again; there is no overall limit.
						wait(60000L);
						if (!queryRunning) {
							break;
						}
						log.warn("OAuth robot token query for domain [{}] still running in other thread, waiting another minute...",
								domainManager.getDomain());
					}
					// A null result after the wait means the other thread's fetch failed, since
					// its finally block stores null then.
					if (credentials == null) {
						if (log.isDebugEnabled()) {
							log.debug("OAuth robot token query for domain [{}] failed in other thread.", domainManager.getDomain());
						}
						throw new IllegalStateException("Unable to issue a robot token for domain [" + domainManager.getDomain() + "]");
					}
					if (log.isDebugEnabled()) {
						log.debug("OAuth robot token query for domain [{}] successfully finished in other thread.", domainManager.getDomain());
					}
					return credentials;
				}
				final long now = Instant.now(clock).toEpochMilli();
				// The cached token is reused while its refresh time is strictly after now on the
				// injected clock.
				if (credentials != null && credentials.getRefreshMillis() > now) {
					if (log.isDebugEnabled()) {
						log.debug("Returning already issued OAuth robot token [{}] for domain [{}].", credentials, domainManager.getDomain());
					}
					return credentials;
				}
				if (log.isDebugEnabled() && credentials != null) {
					log.debug("OAuth robot token [{}] for domain [{}] is expired, refreshing it now...", credentials, domainManager.getDomain());
				}
				// Set before leaving the lock so threads arriving during the fetch wait instead of
				// fetching as well.
				queryRunning = true;
				cred = null;
			}

			// The token request runs outside the lock, so the monitor is not held during the
			// network call.
			try {
				if (log.isDebugEnabled()) {
					log.debug("Querying new OAuth robot token for domain [{}]...", domainManager.getDomain());
				}
				cred = getInternal();
				if (log.isDebugEnabled()) {
					if (log.isDebugEnabled()) {
						log.debug("Successfully issued new OAuth robot token [{}] for domain [{}].", cred, domainManager.getDomain());
					}
				}
			} finally {
				// Runs even when getInternal throws: cred is then null, which clears the cache.
				// notifyAll wakes the waiters at once rather than after their one-minute timeout.
				synchronized (this) {
					credentials = cred;
					queryRunning = false;
					notifyAll();
				}
			}
			return cred;
		} catch (Exception e) {
			log.error("Error issuing robot token for domain [" + domainManager.getDomain() + "]", e);
			throw new IllegalStateException("Unable to issue a robot token for domain [" + domainManager.getDomain() + "]");
		}
	}
}
