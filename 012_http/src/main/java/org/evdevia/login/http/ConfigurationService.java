/*
 * Receives each configuration update, reads the default domain and both HTTP timeouts in seconds,
 * and rebuilds the domain-to-DomainConfig map from the domain subtree. All reads and the update
 * share this object's lock, so a reader never sees a half-built map.
 */
package org.evdevia.login.http;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.function.Consumer;

import org.evdevia.svc.api.ConfigWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the per-domain HTTP controller settings and the timeouts, rebuilt completely on every
 * configuration update.
 */
public class ConfigurationService implements Consumer<ConfigWrapper> {

	private static final Logger log = LoggerFactory.getLogger(ConfigurationService.class);

	public static final String CONFIG_PID = "org.evdevia.login.http";

	private static final int DEFAULT_TIMEOUT_SECONDS = 30;

	private String defaultDomain = null;
	private int httpConnectTimeout = DEFAULT_TIMEOUT_SECONDS;
	private int httpReadTimeout = DEFAULT_TIMEOUT_SECONDS;
	private final Map<String, DomainConfig> domainControllers = new HashMap<String, DomainConfig>();

	@Override
	public synchronized void accept(ConfigWrapper config) {
		defaultDomain = config.getString("defaultDomain");
		httpConnectTimeout = config.getInt("httpConnectTimeout", DEFAULT_TIMEOUT_SECONDS);
		httpReadTimeout = config.getInt("httpReadTimeout", DEFAULT_TIMEOUT_SECONDS);
		// The map is cleared first, so a domain dropped from the configuration, or one whose entry
		// now fails, disappears. Each update also yields new DomainConfig objects with their
		// feature flags unset.
		domainControllers.clear();
		ConfigWrapper domains = config.getSubTree("domain");
		if (domains != null) {
			// A key such as domain.remote.controllerUri gives the domain name remote here.
			for (String domain : domains.keySet()) {
				ConfigWrapper dc = domains.getSubTree(domain);
				if (dc == null) {
					log.warn("HTTP config key [domain.{}] is not a domain subtree.", domain);
					continue;
				}
				// A URI that fails to parse, or any other exception here, skips only this domain,
				// and the others are still added.
				try {
					domainControllers.put(domain, new DomainConfig(new URI(dc.getMandatoryString("controllerUri")),
							dc.getString("credentials"), dc.getBoolean("useJson", false)));
				} catch (Exception e) {
					log.error("Unable to configure HTTP domain [" + domain + "]", e);
				}
			}
		}
	}

	public synchronized String getDefaultDomain() {
		return defaultDomain;
	}

	public synchronized List<String> getDomains() {
		// Returns a new list, so callers can iterate it without the lock and later updates do not
		// change it.
		return new Vector<String>(domainControllers.keySet());
	}

	public synchronized DomainConfig getDomainController(String domain) {
		return domainControllers.get(domain);
	}

	/** In seconds. */
	public synchronized int getHttpConnectTimeout() {
		return httpConnectTimeout;
	}

	/** In seconds. */
	public synchronized int getHttpReadTimeout() {
		return httpReadTimeout;
	}
}
