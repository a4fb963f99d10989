/*
 * Holds the LDAP login configuration and reloads it whenever a ConfigWrapper is passed to accept.
 * Each subtree under "domain" becomes a DomainConfig keyed by its name, with defaults filled in
 * for absent keys. All access is synchronized on the instance, so readers never see a half-rebuilt
 * map.
 */
package org.evdevia.login.ldap;

import java.net.PasswordAuthentication;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.function.Consumer;

import org.evdevia.svc.api.ConfigWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationService implements Consumer<ConfigWrapper> {

	private static final Logger log = LoggerFactory.getLogger(ConfigurationService.class);
	
	public static final String CONFIG_PID = "org.evdevia.login.ldap";
	
	public static final String AUTHMETHOD_BINDADS = "bindAds";
	public static final String AUTHMETHOD_SEARCH_AND_BIND = "searchAndBind";
	
	private static final String DEFAULT_USER_ATTRIBUTE = "samAccountName";
	private static final String DEFAULT_PRETTYNAME_ATTRIBUTE = "cn";
	private static final String DEFAULT_EMAILADDRESS_ATTRIBUTE = "mail";
	private static final boolean DEFAULT_ALLOW_EMPTY_PASSWORDS = false;
	private static final boolean DEFAULT_ALLOW_GROUPS_FOR_DISABLED = true;

	private static final String DEFAULT_AUTH_MECHANISM = "simple";
	
	private String defaultDomain = null;
	/**
	 * Key is the subtree name under "domain", which is also passed to DomainConfig as the domain.
	 */
	private final Map<String, DomainConfig> domainControllers = new HashMap<String, DomainConfig>();
	
	@Override
	public synchronized void accept(ConfigWrapper config) {
		defaultDomain = config.getString("defaultDomain");
		// A reload replaces the whole set of domains. A domain missing from the new config
		// disappears, and defaultDomain is overwritten even when the new value is null.
		domainControllers.clear();
		ConfigWrapper domains = config.getSubTree("domain");
		if (domains != null) {
			for (String domain: domains.keySet()) {
				ConfigWrapper dc = domains.getSubTree(domain);
				if (dc == null) {
					log.warn("LDAP config key [domain.{}] is not a domain subtree.", domain);
					continue;
				}
				// Each domain is built in its own try, so one bad entry is logged and skipped
				// without affecting the others. A missing or malformed controllerUri, or a
				// bindUser without bindPassword (toCharArray on null), lands here.
				try {
					URI uri = new URI(dc.getMandatoryString("controllerUri"));
					String binduser = dc.getString("bindUser");
					PasswordAuthentication auth = null;
					if (binduser != null) {
						String bindpw = dc.getString("bindPassword");
						if (log.isDebugEnabled())
							log.debug("Setting bind credentials for domain [{}] to [{}].", domain, binduser);
						auth = new PasswordAuthentication(binduser, bindpw.toCharArray());
					}
					final String authMethod = dc.getString("authMethod", AUTHMETHOD_SEARCH_AND_BIND);
					final String userAttribute = dc.getString("userAttribute", DEFAULT_USER_ATTRIBUTE);
					// Defaults to the resolved user attribute, so groups are named by
					// samAccountName unless either attribute is set.
					final String groupAttribute = dc.getString("groupAttribute", userAttribute);
					final String prettyNameAttribute = dc.getString("prettyNameAttribute", DEFAULT_PRETTYNAME_ATTRIBUTE);
					final String eMailAddressAttribute = dc.getString("eMailAddressAttribute", DEFAULT_EMAILADDRESS_ATTRIBUTE);
					
					final String mobileAttribute = dc.getString("mobileAttribute");
					final String tokenIdsAttribute = dc.getString("tokenIdsAttribute");
					
					final boolean allowEmptyPasswords = dc.getBoolean("allowEmptyPasswords", DEFAULT_ALLOW_EMPTY_PASSWORDS);
					final boolean allowGroupsForDisabledUser = dc.getBoolean("allowGroupsForDisabledUser", DEFAULT_ALLOW_GROUPS_FOR_DISABLED);
					
					final String authMechanism = dc.getString("authMechanism", DEFAULT_AUTH_MECHANISM);
					final String baseDnToUsers = dc.getString("baseDnToUsers", "");
					final String baseDnToGroups = dc.getString("baseDnToGroups", "");

					final long groupCacheSeconds = dc.getLong("groupCacheSeconds", 300L);
					final long groupTimeoutSeconds = dc.getLong("groupTimeoutSeconds", 30L);

					domainControllers.put(domain, new DomainConfig(domain, uri, auth, authMethod,
							userAttribute, groupAttribute, prettyNameAttribute, eMailAddressAttribute,
							mobileAttribute, tokenIdsAttribute,
							allowEmptyPasswords, allowGroupsForDisabledUser, authMechanism,
							baseDnToUsers, baseDnToGroups, groupCacheSeconds, groupTimeoutSeconds));
				} catch (Exception e) {
					log.error("Unable to configure LDAP domain [" + domain + "]", e);
				}
			}
		}
	}

	public synchronized String getDefaultDomain() {
		return defaultDomain;
	}
	
	/**
	 * Returns a fresh copy of the domain names in HashMap order, so callers can change it without
	 * touching the configuration.
	 */
	public synchronized List<String> getDomains() {
		Vector<String> domains = new Vector<String>(domainControllers.size());
		domains.addAll(domainControllers.keySet());
		return domains;
	}
	
	public synchronized void setDefaultDomain(String defaultDomain) {
		this.defaultDomain = defaultDomain;
	}
	
	public synchronized DomainConfig getDomainController(String domain) {
		return domainControllers.get(domain);
	}
}
