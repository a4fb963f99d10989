/*
 * Builds and caches one HtpasswdAuthService per realm, replacing a cached one when it reports
 * needsUpdate. Each realm reads three sources named after it, realm.htpasswd, realm.group and
 * realm.claims, taken from the configuration's in-memory contents map when one is set, otherwise
 * from a directory found in the configuration or in system properties. The static getService works
 * through one shared default instance built from a default configuration.
 */
package org.evdevia.login.htpasswd.jaas;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import javax.security.auth.login.LoginException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class HtpasswdAuthServiceFactory {
	/**
	 * Read on every resolveFile call, so setConfig affects later builds but not cached services
	 * until they go stale.
	 */
	private HtpasswdAuthServiceFactoryConfiguration config;
	
	public void setConfig(HtpasswdAuthServiceFactoryConfiguration config) {
		Objects.requireNonNull(config);
		this.config = config;
	}
	
	public HtpasswdAuthServiceFactory(HtpasswdAuthServiceFactoryConfiguration config) {
		Objects.requireNonNull(config);
		this.config = config;
	}
	
	private static final Logger log = LoggerFactory.getLogger(HtpasswdAuthServiceFactory.class);

	/**
	 * A letter first, then letters, digits, underscores or hyphens, which keeps the realm usable
	 * as a file-name prefix; "../x" or "a/b" is rejected.
	 */
	private static final Pattern REALM_RX = Pattern.compile("^[a-zA-Z][a-zA-Z0-9_-]*$");

	private final ConcurrentMap<String, HtpasswdAuthService> authServicesByRealm = new ConcurrentHashMap<>();
	
	/**
	 * With a contents map, the entry under the full file name, such as intranet.htpasswd, goes to
	 * the string reader; otherwise the file is resolved in the first directory found: the
	 * configured one, then login.htpasswd.etcDir, then svc.runner.etcPath plus htpasswd.d.
	 */
	private void resolveFile(String filename, Consumer<Path> readFile, Consumer<String> readFileContent) throws LoginException {
		if (config.getHtpasswdFileContents() != null) {
			readFileContent.accept(config.getHtpasswdFileContents().get(filename));
		} else {
			Path htpasswdDir = Optional.ofNullable(config.getHtpasswdDir())
					.or(() -> Optional.ofNullable(System.getProperty("login.htpasswd.etcDir")).map(dir -> Path.of(dir)))
					.or(() -> Optional.ofNullable(System.getProperty("svc.runner.etcPath")).map(svcRunnerEtcPath -> Path.of(svcRunnerEtcPath).resolve("htpasswd.d")))
					.orElseThrow(() -> new LoginException("Could not find property [htpasswd.etcDir] nor system property [login.htpasswd.etcDir] or [svc.runner.etcPath], please check your configuration."));
			// A missing directory only warns; each read method then logs its own missing file and
			// leaves its data empty.
			if (!Files.exists(htpasswdDir)) {
				log.warn("Htpasswd directory [{}] does not exist, check your configuration.", htpasswdDir);
			}
			readFile.accept(htpasswdDir.resolve(filename));
		}
	}

	public final IHtpasswdAuthService getServiceConfigurable(String realm) throws LoginException {
		Objects.requireNonNull(realm);
		if (!REALM_RX.matcher(realm).matches()) {
			throw new IllegalArgumentException("Inavlid realm name [" + realm + "] (must match " + REALM_RX + ")");
		}
		HtpasswdAuthService svc = authServicesByRealm.get(realm);
		// A stale service is not reloaded but replaced, so callers still holding the old instance
		// keep its data; two threads may both build here and the later put wins.
		if (svc == null || svc.needsUpdate()) {
			svc = new HtpasswdAuthService();
			final HtpasswdAuthService fsvc = svc; // effectively final copy for the lambdas
			// If resolveFile throws, nothing is cached for the realm and the next call tries
			// again.
			resolveFile(realm + ".htpasswd", fp -> fsvc.read(fp), c -> fsvc.readString(c));
			resolveFile(realm + ".group", fp -> fsvc.readGroupPath(fp), c -> fsvc.readGroupString(c));
			resolveFile(realm + ".claims", fp -> fsvc.readClaimsPath(fp), c -> fsvc.readClaimsString(c));
			log.info("Initialized htpasswd JAAS login module for realm [{}]", realm);
			authServicesByRealm.put(realm, svc);
		}
		return svc;
	}

	/**
	 * Shared by getService and so by every login module; debugClear swaps in a fresh one, dropping
	 * all cached realms.
	 */
	private static HtpasswdAuthServiceFactory DEFAULT_INSTANCE = new HtpasswdAuthServiceFactoryConfiguration().build();
	
	public static void debugClear() {
		DEFAULT_INSTANCE = new HtpasswdAuthServiceFactoryConfiguration().build();
	}
	
	public static IHtpasswdAuthService getService(String realm) throws LoginException {
		return DEFAULT_INSTANCE.getServiceConfigurable(realm);
	}
}
