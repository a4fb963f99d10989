/*
 * Caches a domain's OpenID discovery document and its signing keys, indexed by key id, and
 * resolves endpoints such as the token URI from explicit config or from that document.
 * getOpenIdConfiguration, getOpenIdKeys and getOpenIdLocation all go through the synchronized
 * getOpenIdCache, which refetches through fetchNewOpenIdConfigurationData when the cached entry
 * has expired or the configured location has changed. A failed refresh keeps the old data for one
 * more minute, while a failed first fetch throws. The robot credentials supplier is created
 * lazily, once per manager, and receives this manager so it can look up endpoints.
 */
package org.evdevia.login.oauth;

import java.net.URI;
import java.net.URISyntaxException;
import java.time.Clock;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.evdevia.login.jbo.jwt.JWKPubKey;
import org.evdevia.login.oauth.impl.RobotCredentialsSupplier;
import org.evdevia.util.sec.OAuthCredentials;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DomainManager {
	private final static Logger	log	= LoggerFactory.getLogger(DomainManager.class);

	private final DomainConfig		 domainConfig;
	private final Clock			     clock;
	private final OAuthHttpClient    oAuthHttpClient;
	private final TokenValidator     tokenValidator;
	/**
	 * Created on the first call to getCredentialsSupplier and reused after that; guarded by that
	 * method's lock.
	 */
	private RobotCredentialsSupplier    credentialsSupplier;
	/**
	 * Current cache entry; it is read and replaced only inside the synchronized getOpenIdCache.
	 */
	private OpenIdConfigurationData  openIdConfiguration;

	/**
	 * Immutable snapshot of one fetch. It stores its source location so that a change to the
	 * configured location invalidates it.
	 */
	private static final class OpenIdConfigurationData {

		private final Map<String, Object> configuration;
		private final Map<String, JWKPubKey> openIdKeys;
		private final Instant expiryTime;
		private final URI configurationLocation;

		public OpenIdConfigurationData(Map<String, Object> configuration, Map<String, JWKPubKey> openIdKeys, Instant expiryTime, URI configurationLocation) {
			this.configuration = configuration;
			this.openIdKeys = openIdKeys;
			this.expiryTime = expiryTime;
			this.configurationLocation = configurationLocation;
		}

		public Map<String, Object> getConfiguration() {
			return configuration;
		}

		public Map<String, JWKPubKey> getOpenIdKeys() {
			return openIdKeys;
		}

		public Instant getExpiryTime() {
			return expiryTime;
		}

		public URI getConfigurationLocation() {
			return configurationLocation;
		}

		/**
		 * Used after a failed refresh to keep stale data alive without refetching.
		 */
		public OpenIdConfigurationData withExpiry(Instant expiryTimeOverride) {
			return new OpenIdConfigurationData(configuration, openIdKeys, expiryTimeOverride, configurationLocation);
		}

	}

	public DomainManager(DomainConfig domainConfig, Clock clock, OAuthHttpClient oAuthHttpClient, TokenValidator tokenValidator) {
		super();
		this.domainConfig = domainConfig;
		this.clock = clock;
		this.oAuthHttpClient = oAuthHttpClient;
		this.tokenValidator = tokenValidator;
	}


	public DomainConfig getDomainConfig() {
		return domainConfig;
	}

	/**
	 * Loads the document, then follows its jwks_uri to load the keys and indexes them by key id.
	 * Any failure goes to the catch, including a missing jwks_uri or duplicate key ids, because
	 * Collectors.toMap throws on those. If old data exists, it is returned with an expiry of now
	 * plus one minute, so callers keep working and a retry happens soon.
	 */
	private OpenIdConfigurationData fetchNewOpenIdConfigurationData(ZonedDateTime now, URI configurationLocation, OpenIdConfigurationData old) {
		Map<String, Object> configuration;
		Map<String, JWKPubKey> openIdKeys;
		try {
			configuration = oAuthHttpClient.loadConfiguration(configurationLocation);
			final URI jwksUri = URI.create(configuration.get("jwks_uri").toString());
			openIdKeys = oAuthHttpClient.loadPublicKeys(jwksUri).stream()
					.collect(Collectors.toMap(key -> key.getPubKeyInfo().getKeyId(), Function.identity()));
		} catch (final Exception e) {
			if (old == null) {
				throw new RuntimeException("Failed to fetch openid configuration.", e);
			}
			log.warn("Failed to refresh openid configuration", e);
			return old.withExpiry(now.plusMinutes(1).toInstant());
		}

		// Reload after the next midnight, plus a random delay of up to two hours
		final Instant expiry = now.withHour(0).withMinute(0).withNano(0).plusDays(1)
				.plus((long) (Math.random() * 7200000), ChronoUnit.MILLIS).toInstant();
		// Example: a fetch at 14:30 gets an expiry between about 00:00 and 02:00 the next day,
		// which spreads refetches over two hours.
		return new OpenIdConfigurationData(configuration, openIdKeys, expiry, configurationLocation);
	}

	/**
	 * Returns empty when no configuration location is set, so the public getters then yield null.
	 * Otherwise it reuses the entry only if it exists, came from the current location and expires
	 * after now. If not, it fetches, passes the old entry as the fallback, and stores the result.
	 */
	private synchronized Optional<OpenIdConfigurationData> getOpenIdCache() {
		if (domainConfig.getConfigurationLocation() == null) {
			return Optional.empty();
		}

		final ZonedDateTime now = ZonedDateTime.now(clock);
		if (openIdConfiguration != null
				&& openIdConfiguration.getConfigurationLocation().equals(domainConfig.getConfigurationLocation())
				&& openIdConfiguration.getExpiryTime().isAfter(now.toInstant())) {
			return Optional.of(openIdConfiguration);
		}

		return Optional.of(openIdConfiguration = fetchNewOpenIdConfigurationData(now,
				domainConfig.getConfigurationLocation(), openIdConfiguration));
	}

	public Map<String, Object> getOpenIdConfiguration() {
		return getOpenIdCache().map(OpenIdConfigurationData::getConfiguration).orElse(null);
	}

	/**
	 * Throws IllegalStateException when no discovery location is configured. Returns null when the
	 * key is absent, and throws URISyntaxException when the value is not a valid URI.
	 */
	public URI getOpenIdLocation(final String key) throws URISyntaxException, IllegalStateException {
		final Map<String, Object> openIdCfg = getOpenIdConfiguration();
		if (openIdCfg == null)
			throw new IllegalStateException();
		final Object uri_o = openIdCfg.get(key);
		if (uri_o == null)
			return null;
		return new URI(uri_o.toString());
	}
	
	public Map<String, JWKPubKey> getOpenIdKeys() {
		return getOpenIdCache().map(OpenIdConfigurationData::getOpenIdKeys).orElse(null);
	}

	/**
	 * An explicit tokenLocation wins over the discovery document's token_endpoint. If neither
	 * gives a URI, this fails and names the domain. getOpenIdLocation itself throws when no
	 * configuration location exists.
	 */
	public URI getTokenUri() throws IllegalStateException, URISyntaxException {
		URI tokenUri = getDomainConfig().getTokenLocation();
		if (tokenUri == null)
			tokenUri = getOpenIdLocation("token_endpoint");
		if (tokenUri == null)
			throw new IllegalStateException("Unable to get token endpoint for domain [" + getDomainConfig().getDomain() + "]");
		return tokenUri;
	}

	public String getDomain() {
		return getDomainConfig().getDomain();
	}
	
	/**
	 * Synchronized so that concurrent callers share one supplier instance.
	 */
	public synchronized Supplier<? extends OAuthCredentials> getCredentialsSupplier() {
		if (!getDomainConfig().isRobot()) {
			throw new IllegalStateException("Tries to get robot credentials supplier for domain that doesn't support robot tokens");
		}
		if (credentialsSupplier == null) {
			credentialsSupplier = new RobotCredentialsSupplier(oAuthHttpClient, tokenValidator, this, clock);
		}
		return credentialsSupplier;
	}

}
