/*
 * Turns a flat OSGi configuration dictionary into one DomainConfig per login domain, plus a
 * default domain name, and serves them to callers. The configuration admin calls updated. It finds
 * every key of the form domain.NAME.dataSourceName, creates a DomainConfig for NAME, and fills in
 * its password algorithm and SQL texts through configValue, falling back to the SDS_ table
 * defaults declared here. The result replaces the shared map in one synchronized step, and the
 * getters share that lock, so readers never see a half-rebuilt map.
 */
package org.evdevia.login.sql;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationService implements ManagedService {
	private static final Logger log = LoggerFactory.getLogger(ConfigurationService.class);

	/**
	 * Names of the password algorithms. updated upper-cases whatever is configured but does not
	 * check it against these, and uses CRYPT as the fallback.
	 */
	public static final String PASSWORD_ALGORITHM_CRYPT = "CRYPT";
	public static final String PASSWORD_ALGORITHM_SSHA1 = "SSHA1";
	public static final String PASSWORD_ALGORITHM_PLAIN = "PLAIN";
	/**
	 * Defaults used when a domain configures no statement of its own. Each takes the user or group
	 * id as its single ? parameter, except the password update, which takes the new password first
	 * and the user id second.
	 */
	public static final String DEFAULT_DEACTIVATEUSER_STATEMENT = "UPDATE SDS_USERS SET PASSWORD='{disabled}' WHERE USERID=?";
	public static final String DEFAULT_GROUPSBYUSERID_QUERY = "SELECT g.GROUPID, g.GROUPNAME "
			+ "FROM SDS_GROUPS AS g, SDS_USERS AS u, SDS_GROUPMEMBERSHIPS AS m " + "WHERE u.USERID=? "
			+ "AND m.USER_ID = u.ID " + " AND g.ID = m.GROUP_ID";
	public static final String DEFAULT_SETUSERPASSWORD_STATEMENT = "UPDATE SDS_USERS SET PASSWORD=? WHERE USERID=?";
	public static final String DEFAULT_USERBYUSERID_QUERY = "SELECT USERID, PASSWORD, USERNAME, EMAIL "
			+ "FROM SDS_USERS WHERE USERID=?";
	public static final String DEFAULT_USERSBYGROUPID_QUERY = "SELECT u.USERID, u.USERNAME, u.EMAIL "
			+ "FROM SDS_GROUPS AS g, SDS_USERS AS u, SDS_GROUPMEMBERSHIPS AS m "
			+ "WHERE g.GROUPID=? AND m.GROUP_ID = g.ID " + "AND u.ID = m.USER_ID";

	/**
	 * Set by updated from the top-level defaultDomain key, or to an empty string when that key is
	 * absent; setDefaultDomain can override it until the next update.
	 */
	private String defaultDomain = null;
	/**
	 * Keyed by domain name, guarded by this object's lock, and mutated only inside updated.
	 */
	private final Map<String, DomainConfig> domainConfigs = new HashMap<String, DomainConfig>();

	@SuppressWarnings("unchecked")
	@Override
	public synchronized void updated(final Dictionary properties) throws ConfigurationException {

		// Read with a null domain, so the plain key defaultDomain is used rather than a
		// domain-prefixed one.
		final String newDefaultDomain = configValue(properties, null, "defaultDomain", "");

		// Rebuild from scratch, so domains dropped from the configuration disappear. Null
		// properties leave no domains at all. A rejected configuration leaves the old one in place.
		final Map<String, DomainConfig> newDomainConfigs = new HashMap<String, DomainConfig>();
		if (properties != null) {
			Enumeration<String> keyEnums = properties.keys();
			while (keyEnums.hasMoreElements()) {
				String key = keyEnums.nextElement().toString();
				// Example: the key domain.hr.dataSourceName yields domain hr, and
				// domain.a.b.dataSourceName yields a.b, since only the fixed prefix and suffix are
				// cut off.
				if (key.startsWith("domain.") && key.endsWith(".dataSourceName")) {
					String domain = key.substring("domain.".length(), key.length() - ".dataSourceName".length());
					String dataSourceName = properties.get(key).toString();
					// An empty name, as in domain..dataSourceName, or an empty value aborts the
					// whole update and reports the offending key.
					if (domain.length() <= 0 || dataSourceName.length() <= 0) {
						log.error("Illegal domain.DOMAIN.dataSourceName: [{}] = [{}]", key, dataSourceName);
						throw new ConfigurationException(key, "Illegal domain.DOMAIN.dataSourceName: " + key + " = "
								+ dataSourceName);
					}
					if (log.isDebugEnabled())
						log.debug("Creating DomainConfig for domain [{}] ...", domain);
					DomainConfig domainConfig = new DomainConfig(domain, dataSourceName);

					// Per-domain settings come from keys of the form domain.NAME.settingName; a
					// configured ssha1 becomes SSHA1.
					domainConfig.setDefaultPasswordAlgorithm(configValue(properties, domain, "defaultPasswordAlgorithm",
							PASSWORD_ALGORITHM_CRYPT).toUpperCase());
					domainConfig.setDeactivateUserStatement(configValue(properties, domain, "deactivateUserStatement",
							DEFAULT_DEACTIVATEUSER_STATEMENT));
					domainConfig.setGroupsByUserIdQuery(configValue(properties, domain, "groupsByUserIdQuery",
							DEFAULT_GROUPSBYUSERID_QUERY));
					domainConfig.setSetUserPasswordStatement(configValue(properties, domain, "setUserPasswordStatement",
							DEFAULT_SETUSERPASSWORD_STATEMENT));
					domainConfig.setUserByUserIdQuery(configValue(properties, domain, "userByUserIdQuery",
							DEFAULT_USERBYUSERID_QUERY));
					domainConfig.setUsersByGroupIdQuery(configValue(properties, domain, "usersByGroupIdQuery",
							DEFAULT_USERSBYGROUPID_QUERY));

					newDomainConfigs.put(domain, domainConfig);
				}
			}
		}
		// Cleared and refilled rather than reassigned because the field is final; the shared lock
		// keeps readers from seeing the map empty in between.
		defaultDomain = newDefaultDomain;
		domainConfigs.clear();
		domainConfigs.putAll(newDomainConfigs);
	}

	/**
	 * Looks up domain.DOMAIN.configName, or plain configName when domain is null or empty. Returns
	 * the value's toString, or defaultValue when the key is absent or properties is null. A
	 * configured empty string is returned as is, not replaced by the default.
	 */
	@SuppressWarnings("unchecked")
	protected String configValue(final Dictionary properties, final String domain, final String configName,
			final String defaultValue) {
		String key = configName;
		if (domain != null && domain.length() > 0)
			key = "domain." + domain + "." + configName;
		Object s = properties == null ? null : properties.get(key);
		String value = null;
		if (s != null) {
			value = s.toString();
			if (log.isDebugEnabled()) {
				if (domain != null && domain.length() > 0)
					log.debug("Setting [{}] for domain [{}] to configured [{}].", configName, domain,
							value);
				else
					log.debug("Setting domain-independend [{}] to configured [{}].", configName, value);
			}
		} else {
			value = defaultValue;
			if (log.isDebugEnabled()) {
				if (domain != null && domain.length() > 0)
					log.debug("Setting [{}] for domain [{}] to default value [{}].", configName, domain,
							value);
				else
					log.debug("Setting domain-independend [{}] to default value [{}].", configName, value);
			}
		}
		return value;
	}

	public synchronized String getDefaultDomain() {
		return defaultDomain;
	}

	public synchronized List<String> getDomains() {
		// Returns a fresh copy, so callers cannot change the domain map; its order follows the
		// HashMap and is not sorted.
		Vector<String> domains = new Vector<String>(domainConfigs.size());
		domains.addAll(domainConfigs.keySet());
		return domains;
	}

	public synchronized void setDefaultDomain(String defaultDomain) {
		this.defaultDomain = defaultDomain;
	}

	/**
	 * Returns null when the domain was not configured by the last update; otherwise returns the
	 * live instance held in the map.
	 */
	public synchronized DomainConfig getDomainConfig(String domain) {
		return domainConfigs.get(domain);
	}

}
