/*
 * Turns a configuration tree into one DomainManager per OAuth domain and publishes a token
 * supplier in the ServiceRegistry for each robot domain. Each accept call replaces the whole
 * state. It removes the suppliers registered last time, clears both collections, parses and
 * validates every domain under the "domain" subtree, and then registers suppliers for the new
 * robot domains. The HTTP client and token validator must be set before accept, because each
 * DomainManager receives the references held at that moment. The map and the GUI list are guarded
 * by the instance monitor.
 */
package org.evdevia.login.oauth;

import java.net.PasswordAuthentication;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.Clock;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.evdevia.svc.api.ConfigWrapper;
import org.evdevia.svc.api.ServiceRegistry;
import org.evdevia.util.sec.OAuthCredentials;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationService implements Consumer<ConfigWrapper> {
	private static final Logger log = LoggerFactory.getLogger(ConfigurationService.class);

	/**
	 * Read only when accept builds managers, so changing it later does not change managers that
	 * already exist.
	 */
	private OAuthHttpClient oauthHttpClient;
	private TokenValidator tokenValidator;
	
	/**
	 * Pairs a domain's manager with the registry key of its robot supplier. The key is null while
	 * no supplier is registered, which lets unregisterRobotSuppliers skip that domain.
	 */
	class DomainConfigRecord {
		private DomainManager domainManager;
		private String robotSupplierKey;
		
		public DomainConfigRecord(DomainManager domainManager, String robotSupplierKey) {
			super();
			this.domainManager = domainManager;
			this.robotSupplierKey = robotSupplierKey;
		}

		public DomainManager getDomainManager() {
			return domainManager;
		}
		
		public void setDomainManager(DomainManager domainManager) {
			this.domainManager = domainManager;
		}
		
		public String getRobotSupplierKey() {
			return robotSupplierKey;
		}
		
		public void setRobotSupplierKey(String robotSupplierKey) {
			this.robotSupplierKey = robotSupplierKey;
		}
	}

	private final ServiceRegistry serviceRegistry;
	/**
	 * Maps each domain name to its record, for every parsed domain, robot or not.
	 */
	private final Map<String, DomainConfigRecord> domainConfigurations;
	/**
	 * Names of the domains whose config has client credentials, in the order accept met them.
	 */
	private final List<String> guiDomains;
	public static final String CONFIG_PID = "org.evdevia.login.oauth";
	
	public ConfigurationService(ServiceRegistry serviceRegistry) {
		super();
		this.serviceRegistry = serviceRegistry;
		this.domainConfigurations = new HashMap<>();
		this.guiDomains = new ArrayList<>();
	}
	
	/**
	 * For domain "corp" this yields "oauth.robot.token.corp". The same key must be used to add and
	 * to remove the supplier.
	 */
	private static final String makeRobotSupplierKey(String domain) {
		return "oauth.robot.token." + domain;
	}

	/**
	 * Must run before the map is cleared, because the keys to remove are stored only in the
	 * records. Resetting each key to null stops a second call from removing it again.
	 */
	private void unregisterRobotSuppliers() {
		for (Map.Entry<String, DomainConfigRecord> e : domainConfigurations.entrySet()) {
			final String robotKey = e.getValue().getRobotSupplierKey();
			if (robotKey != null) {
				if (log.isDebugEnabled()) {
					log.debug("Unregistering robot token supplier for domain [{}] with key [{}]", e.getKey(),
							robotKey);
				}
				serviceRegistry.removeService(robotKey, Supplier.class);
				e.getValue().setRobotSupplierKey(null);
			}
		}
	}

	/**
	 * Only domains whose DomainConfig.isRobot is true get a supplier. It is registered under
	 * Supplier.class, and its key is stored back on the record for the next unregister.
	 */
	private void registerRobotSuppliers() {
		for (Map.Entry<String, DomainConfigRecord> e : domainConfigurations.entrySet()) {
			final DomainManager domainManager = e.getValue().getDomainManager();
			if (domainManager.getDomainConfig().isRobot()) {
				final Supplier<? extends OAuthCredentials> supplier = domainManager.getCredentialsSupplier();
				final String robotKey = makeRobotSupplierKey(e.getKey());
				if (log.isDebugEnabled()) {
					log.debug("Registering robot token supplier for domain [{}] with key [{}]", e.getKey(), robotKey);
				}
				serviceRegistry.addService(robotKey, Supplier.class, supplier);
				e.getValue().setRobotSupplierKey(robotKey);
			}
		}
	}
	
	/**
	 * A malformed value makes URI.create throw IllegalArgumentException, and that exception
	 * propagates out of accept.
	 */
	private static URI getUri(ConfigWrapper properties, String key)
	{ return properties.getParsed(URI::create, key); }
	
	/**
	 * An explicit faviconLocation wins. Otherwise the scheme, host and port of the configuration
	 * URI are kept with the path /favicon.ico, falling back to the authorization URI, and user
	 * info, query and fragment are dropped. If neither URI is present, the result is null.
	 */
	private URI getFaviconLocation(ConfigWrapper domainProperties, URI configurationLocation,
			URI authorizationLocation) {
		URI faviconLocation = getUri(domainProperties, "faviconLocation");
		if (faviconLocation == null) {
			try {
				if (configurationLocation != null) {
					faviconLocation = new URI(configurationLocation.getScheme(), null, configurationLocation.getHost(),
							configurationLocation.getPort(), "/favicon.ico", null, null);
				}
				else if (authorizationLocation != null) {
					faviconLocation = new URI(authorizationLocation.getScheme(), null,
							authorizationLocation.getHost(), authorizationLocation.getPort(), "/favicon.ico", null,
							null);
				}
			}
			catch (URISyntaxException e) {
				throw new IllegalArgumentException(
						"Couldn't guess the faviconLocation from the configurationLocation or the authoizationLocation, please specify it explicitly.",
						e);
			}
		}
		return faviconLocation;
	}
	
	/**
	 * Builds credentials only when both user and password are present. A user without a password
	 * logs a warning and yields null, and a missing user yields null without a warning.
	 */
	private static PasswordAuthentication getPWAuth(String lbl, String user, String password) {
		if (user != null && password == null) {
			log.warn("No password for OAuth user role [{}] given, authentication will not work.", lbl);
		}
		if (user != null && password != null) {
			return new PasswordAuthentication(user, password.toCharArray());
		}
		return null;
	}
	
	/**
	 * Reads one domain's properties, derives its credentials and URIs, and checks which endpoints
	 * must be present before building the DomainConfig. Any violation throws
	 * IllegalArgumentException.
	 */
	private DomainConfig extractConfig(String domain, ConfigWrapper domainProperties) {
		String label = domainProperties.getMandatoryString("label");
		
		String clientId = domainProperties.getString("clientId");
		String clientpw = domainProperties.getString("clientPassword");
		PasswordAuthentication clientAuth = getPWAuth("client", clientId, clientpw);
		
		RobotGrantType robotGrantType = domainProperties.getEnum(RobotGrantType.class, "robotGrantType");
		
		String robotClientId = domainProperties.getString("robotClientId");
		String robotClientPassword = domainProperties.getString("robotClientPassword");
		// Robot client fields are read only when a robot grant type is set. Without one they are
		// ignored and robotAuth stays null.
		PasswordAuthentication robotAuth = robotGrantType == null || robotClientId == null ? null : getPWAuth("robotClient", robotClientId, robotClientPassword);
		
		String robotUserId = domainProperties.getString("robotUserId");
		String robotUserPassword = domainProperties.getString("robotUserPassword");
		// Robot user credentials apply only to the password robot grant type.
		PasswordAuthentication robotUserCredentials = robotGrantType == RobotGrantType.password && robotUserId != null ? getPWAuth("robotUser", robotUserId, robotUserPassword) : null;
		
		URI configurationLocation = getUri(domainProperties, "configurationLocation");
		URI authorizationLocation = getUri(domainProperties, "authorizationLocation");
		URI tokenLocation = getUri(domainProperties, "tokenLocation");
		URI userLocation = getUri(domainProperties, "userLocation");
		URI faviconLocation = getFaviconLocation(domainProperties, configurationLocation, authorizationLocation);

		String scope = domainProperties.getString("scope");
		String prompt = domainProperties.getString("prompt");
		String accessType = domainProperties.getString("accessType");
		String resource = domainProperties.getString("resource");
		String groupRoleResource = domainProperties.getString("groupRoleResource");

		String optionsString = domainProperties.getString("options");
		EnumSet<ConfigOptions> options = ConfigOptions.parseOptions(optionsString);
		
		Map<String, String> appUsers = JsonConfigParser.parseAppUsers(domainProperties.getString("appUsers"));

		String robotScope = domainProperties.getString("robotScope");
		
		// Either clientId or robotClientId, or both 
		if (robotAuth  == null && clientAuth == null)
			throw new IllegalArgumentException("Neither a user nor a robot ClientID has been specified.");
		
		// The authorization and user endpoints are required only when client credentials exist, so
		// a robot-only domain may omit them. The token endpoint below is required in every case.
		if (authorizationLocation == null && configurationLocation == null && clientAuth != null)
			throw new IllegalArgumentException("Neither an authorization URI nor a configuration URI has been given.");
		
		if (userLocation == null && configurationLocation == null && clientAuth != null)
			throw new IllegalArgumentException("Neither a user URI nor a configuration URI has been given.");

		if (tokenLocation == null && configurationLocation == null)
			throw new IllegalArgumentException("Neither a token URI nor a configuration URI has been given.");

		// Only the user names of the credentials are logged here.
		if (log.isDebugEnabled()) {
			if (clientAuth != null)
				log.debug("Setting bind credentials for domain [{}] to [{}].", domain, clientAuth.getUserName());
			if (robotAuth != null)
				log.debug("Setting robot bind credentials for domain [{}] to [{}] with grant type [{}].", domain, robotAuth.getUserName(), robotGrantType);
			if (robotUserCredentials != null)
				log.debug("Setting robot user credentials for domain [{}] to [{}].", domain, robotUserCredentials.getUserName());
			log.debug("Setting configuration location for domain [{}] to [{}].", domain, configurationLocation);
			log.debug("Setting authorization location for domain [{}] to [{}].", domain, authorizationLocation);
			log.debug("Setting favicon location for domain [{}] to [{}].", domain, faviconLocation);
			log.debug("Setting token location for domain [{}] to [{}].", domain, tokenLocation);
			log.debug("Setting user location for domain [{}] to [{}].", domain, userLocation);
			log.debug("Setting scope for domain [{}] to [{}].", domain, scope);
			log.debug("Setting prompt for domain [{}] to [{}].", domain, prompt);
			log.debug("Setting accessType for domain [{}] to [{}].", domain, accessType);
			log.debug("Setting resource for domain [{}] to [{}].", domain, resource);
			log.debug("Setting groupRoleResource for domain [{}] to [{}].", domain, groupRoleResource);
			log.debug("Setting options for domain [{}] to [{}].", domain, options);
			log.debug("Setting appUsers for domain [{}] to [{}].", domain, appUsers);
			log.debug("Setting robot scope for domain [{}] to [{}].", domain, robotScope);
		}

		return new DomainConfig(domain, label, 
				authorizationLocation, 
				tokenLocation, 
				userLocation,
				configurationLocation, 
				faviconLocation, 
				clientAuth,
				scope, 
				prompt, 
				accessType, 
				resource,
				groupRoleResource,
				options,
				appUsers,
				robotGrantType, 
				robotScope, 
				robotAuth, 
				robotUserCredentials);
	}

	/**
	 * Replaces all domain state. The old suppliers are removed first, so no stale key outlives its
	 * domain.
	 */
	@Override
	public synchronized void accept(ConfigWrapper properties) {
		unregisterRobotSuppliers();

		domainConfigurations.clear();
		guiDomains.clear();

		final ConfigWrapper domains = properties.getSubTree("domain");

		// With no domain subtree the service stays empty: it has no managers, no GUI domains and
		// no suppliers.
		if (domains == null) {
			log.warn("No domains configured in PID [{}], OAuth is deactivated.", CONFIG_PID);
			return;
		}

		for (String domain : domains.keySet()) {
			// If extractConfig throws for a domain, accept ends early. Domains handled before it
			// stay in the map, and no robot supplier is registered for any of them.
			final ConfigWrapper domainProperties = domains.getMandatorySubTree(domain);
			log.info("Extracting configuration for OAuth domain [{}]...", domain);
			if (log.isDebugEnabled()) {
				log.debug("Parsing domain properties [{}]", domainProperties);
			}

			// Do some validation...
			DomainConfig config = extractConfig(domain, domainProperties);
			log.info("Final OAuth domain config is [{}].", config);

			// The robot key starts null; registerRobotSuppliers fills it in for robot domains.
			domainConfigurations.put(domain, new DomainConfigRecord(
					new DomainManager(config, Clock.systemDefaultZone(), oauthHttpClient, tokenValidator), null));
			// Validation guarantees robot credentials when client credentials are missing, so the
			// domains skipped here are robot-only.
			if (config.getClientCredentials() != null)
				guiDomains.add(domain);
		}

		// Runs only after the loop completes, so every robot domain of this configuration is
		// published at once.
		registerRobotSuppliers();
	}

	/**
	 * Returns a copy, so callers can iterate over it while accept rebuilds the list.
	 */
	public synchronized List<String> getDomains() {
		return new ArrayList<>(guiDomains);
	}

	/**
	 * Returns null for an unknown domain, including one that a later accept dropped.
	 */
	public synchronized DomainManager getDomainManager(String domain) {
		return Optional.ofNullable(domainConfigurations.get(domain)).map(r -> r.getDomainManager()).orElse(null);
	}

	/**
	 * Not synchronized. It must be called before accept for the client to reach newly built
	 * managers.
	 */
	public void setOauthHttpClient(OAuthHttpClient oauthHttpClient)
	{ this.oauthHttpClient = oauthHttpClient; }

	public void setTokenValidator(TokenValidator tokenValidator)
	{ this.tokenValidator = tokenValidator; }
}
