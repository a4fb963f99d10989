/*
 * Answers login, user, group and group-member queries for configured domains against an LDAP
 * directory, opening a fresh LDAP context per call and closing it in finally. Each lookup reads
 * its DomainConfig from the ConfigurationService and resolves the controller URI through
 * AdsHelper; failures are logged and turned into a null result instead of being thrown. Group
 * lists can be cached per domain and user in the GroupInfoCache: a caller whose wait on the bucket
 * yields no list queries LDAP and stores the list or error in that bucket. configurationService
 * must be set before any call, groupInfoCache before getGroups runs with caching on.
 */
package org.evdevia.login.ldap;

import java.net.PasswordAuthentication;
import java.net.URI;
import java.util.List;
import java.util.Vector;

import javax.naming.InvalidNameException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.evdevia.util.sec.DomainGroup;
import org.evdevia.util.sec.DomainPasswordLoginService;
import org.evdevia.util.sec.DomainPrincipal;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of a DomainPasswordLoginService based on Java LDAP. It
 * connects to the configured domain controller to authenticate users and to
 * look up users, groups and group members.
 */
public class LdapDomainPasswordLoginService implements DomainPasswordLoginService {
	private static final Logger log = LoggerFactory.getLogger(LdapDomainPasswordLoginService.class);
	
	private ConfigurationService configurationService;
	private GroupInfoCache groupInfoCache;
	
	/**
	 * Logs the user in by binding to the LDAP server of the domain with the
	 * user's DN and the given password.
	 * 
	 * @param domain      The domain against which to check the user ids.
	 * @param username    The username to try to login.
	 * @param password    The password to try to login.
	 * @return The principal of the user or <code>null</code>, if the login failed.
	 */
	@Override
	public DomainPrincipal tryLogin(String domain,
			String username, String password) {

		// Holds whichever context is open, first the search context and later the user bind
		// context, so finally closes it on every path.
		LdapContext searchCtxt = null;
		// Saves the thread's context class loader so the JNDI work can run under the system class
		// loader; finally restores it unless it was null.
		ClassLoader ocl = Thread.currentThread().getContextClassLoader();
		try {
			Thread.currentThread().setContextClassLoader(ClassLoader.getSystemClassLoader());
			DomainConfig domainConfig = configurationService.getDomainController(domain);
			if (domainConfig == null)
				throw new SecurityException("Invalid domain [" + domain
						+ "] specified.");
			// Empty passwords fail unless the domain allows them. A null password throws
			// NullPointerException here, which the catch turns into a null result.
			if (password.isEmpty() && ! domainConfig.isAllowEmptyPasswords())
				throw new SecurityException("Domain [" + domain
						+ "] does not allow empty passwords to be specified.");

			URI uri = AdsHelper.resolveServerURI(domainConfig.getControllerUri());
			if (log.isDebugEnabled())
				log.debug("Connecting to LDAP server [{}] for domain [{}]...", uri, domain);

			String dn;
			
			AdsPrincipal userPrincipal = null;
			// BINDADS binds straight away as user@domain without any search, so the principal is
			// built from the given name alone. SEARCH_AND_BIND first searches with the domain's
			// bind credentials to get the user's full DN and attributes. Any other method is
			// rejected.
			if (ConfigurationService.AUTHMETHOD_BINDADS.equals(domainConfig.getAuthMethod())) {
				dn = username + "@" + domain;
				userPrincipal = new AdsPrincipal(username, domain, username, null);
			} else if (ConfigurationService.AUTHMETHOD_SEARCH_AND_BIND.equals(domainConfig.getAuthMethod())) {
				
				searchCtxt = AdsHelper.connectToADS(uri, domainConfig.getBindCredentials(), domainConfig.getAuthMechanism());
				if (log.isDebugEnabled())
					log.debug("Sucessfully connected to LDAP server [{}] for domain [{}].", uri, domain);

				SearchControls ctrl = new SearchControls();
				ctrl.setSearchScope(SearchControls.SUBTREE_SCOPE);

				// JNDI fills {0} and {1} from the argument array and escapes the values, so the
				// user name cannot alter the filter's structure; e.g. attribute uid and name user1
				// give uid=user1.
				String filter = "{0}={1}";
				if (log.isDebugEnabled())
					log.debug("Searching [{}={}]...", domainConfig.getUserAttribute(), username);
				NamingEnumeration<SearchResult> searchResults = searchCtxt.search(domainConfig.getBaseDnToUsers(),
						filter, new Object[] { domainConfig.getUserAttribute(),
						username }, ctrl);
				if (! searchResults.hasMoreElements())
					throw new SecurityException("User [" + username + "] not found in domain [" + domain +  "].");
				// Only the first match is used; any further matches are ignored.
				SearchResult result = searchResults.next();
				dn = AdsHelper.getAbsoluteDn(uri, domainConfig.getBaseDnToUsers(), result);
				log.info("User [{}] in domain [{}] resolved to DN [{}].", username, domain, dn);
				userPrincipal = AdsHelper.createPrincipal(domainConfig, result);
				// Closed and cleared before the user bind, because searchCtxt is reassigned to the
				// bind context below and would otherwise leak.
				searchCtxt.close();
				searchCtxt = null;
			} else {
				throw new SecurityException("Invalid authentication method [" + domainConfig.getAuthMethod() + "] specified.");
			}
			// If we reach this point now the user was found without execption...
			// We just need to check whether the password for the dn is ok...
			PasswordAuthentication auth = new PasswordAuthentication(dn, password.toCharArray());
			if (log.isDebugEnabled())
				log.debug("Binding as [{}] to domain [{}]...", dn, domain);

			// This bind is the password check: the login succeeds only if connectToADS returns
			// without throwing. Any exception goes to the catch and yields null; the bind context
			// is closed in finally.
			searchCtxt = AdsHelper.connectToADS(uri, auth, domainConfig.getAuthMechanism());
			return userPrincipal;
		} catch (Exception e) {
			if (log.isDebugEnabled())
				log.debug("Caught exception during LDAP authentication", e);
			log.error("Invalid initial login of user [{}] to domain [{}].", username, domain);
			return null;
		} finally {
			if (searchCtxt != null) {
				try {
					searchCtxt.close();
				} catch (NamingException e) {
					log.warn("Error closing LDAP context", e);
				}
			}
			if (ocl != null)
				Thread.currentThread().setContextClassLoader(ocl);
		}
    }

	@Override
	public String getDefaultDomain() {
		return configurationService.getDefaultDomain();
	}

	@Override
	public List<String> getDomains() {
		return configurationService.getDomains();
	}

	@Override
	public void changePassword(String domain, String username,
			String oldPassword, String newPassword) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void deactivateUser(String domain, String username,
			String reason) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public List<DomainGroup> getGroups(String domain, String userName) {
		LdapContext searchCtxt = null;
		ClassLoader ocl = Thread.currentThread().getContextClassLoader();
		GroupInfo pendingGroupInfo = null;
		// Preset to 30 so the catch can still compute an error expiry when getting the config
		// fails before the domain value is read.
		long groupTimeoutSeconds = 30L;
		try {
			Thread.currentThread().setContextClassLoader(ClassLoader.getSystemClassLoader());

			DomainConfig domainConfig = getCorrectDomainConfig(domain);
			
			long groupCacheSeconds = domainConfig.getGroupCacheSeconds();
			groupTimeoutSeconds = domainConfig.getGroupTimeoutSeconds();
			final long now = System.currentTimeMillis();
			// Zero or a negative value turns caching off: LDAP is queried every time and
			// groupInfoCache is never used.
			if (groupCacheSeconds > 0) {
				// Example: 300 cache seconds give a bucket expiry of now + 300000 ms, applied only
				// if a new bucket is created.
				GroupInfo groupInfo = this.groupInfoCache.getGroupInfo(domain, userName, now + 1000L*groupCacheSeconds);
				// Waits at most groupTimeoutSeconds * 1000 ms, e.g. 30 s gives 30000 ms. A
				// non-null list is served from the bucket; null means this call must query LDAP
				// and fill the bucket, so it is kept as pendingGroupInfo.
				List<DomainGroup> groups = groupInfo.waitForResult(groupTimeoutSeconds*1000L);
				if (groups != null) {
					if (log.isDebugEnabled())
						log.debug("Returning cached groups [{}] for user [{}/{}].", groups, domain, userName);
					return groups;
				}
				pendingGroupInfo = groupInfo;
			}

			URI uri = AdsHelper.resolveServerURI(domainConfig.getControllerUri());
			searchCtxt = AdsHelper.connectToADS(uri, domainConfig.getBindCredentials(), domainConfig.getAuthMechanism());
			if (log.isDebugEnabled())
				log.debug("Sucessfully connected to LDAP server [{}] for domain [{}].", uri, domain);

			if (log.isDebugEnabled())
				log.debug("Searching [{}={}]...", domainConfig.getUserAttribute(), userName);
			
			// Throws SecurityException when no user matches, which ends in the catch below.
			SearchResult result = searchForUser(domain, userName, searchCtxt,
					domainConfig);
			String userDn = AdsHelper.getAbsoluteDn(uri, domainConfig.getBaseDnToUsers(), result);
			log.info("User [{}] found in domain [{}] resolved to DN [{}].", userName, domain, userDn);
			Attributes userAttributes = result.getAttributes();
			
			Vector<DomainGroup> userGroups = null;
			// With no attributes an empty list is returned, and it is cached as a normal result.
			if (userAttributes == null) {
				log.warn("Search result with DN [" + userDn + "] has no attributes");
				userGroups = new Vector<DomainGroup>();
			} else {
				// Disabled accounts get no groups unless the domain allows it; the thrown
				// exception makes the catch record an error in any pending bucket.
				if (! domainConfig.isAllowGroupsForDisabledUser() && AdsHelper.isDisabledAdUser(userAttributes))
					throw new SecurityException("User account " + domain + "\\" + userName + " was disabled.");
				Vector<String> groupDns = getMemberOfDns(userAttributes);
				userGroups = getDomainGroups(searchCtxt, domainConfig, uri,
						groupDns);
			}
			
			// Fills the bucket this call took over, so later callers for the same user get this
			// list.
			if (pendingGroupInfo != null) {
				if (log.isDebugEnabled())
					log.debug("Caching groups [{}] for user [{}/{}].", userGroups, domain, userName);
				pendingGroupInfo.setResult(userGroups);
			}
			
			if (log.isDebugEnabled())
				log.debug("Returning groups [{}] for user [{}/{}].", userGroups, domain, userName);
			return userGroups;			
		} catch (Throwable e) {
			if (log.isDebugEnabled())
				log.debug("Caught exception during LDAP authentication", e);
			if (pendingGroupInfo != null) {
				final long now = System.currentTimeMillis();
				pendingGroupInfo.setError(e.getMessage(), now + groupTimeoutSeconds*1000L*2);
			}
			log.error("Error querying groups of user [" + domain + "/" + userName + "].", e);
			return null;
		} finally {
			if (searchCtxt != null) {
				try {
					searchCtxt.close();
				} catch (NamingException e) {
					log.warn("Error closing LDAP context", e);
				}
			}
			if (ocl != null)
				Thread.currentThread().setContextClassLoader(ocl);
		}	
	}

	/**
	 * Searches the whole subtree under the users base DN for userAttribute=userName and returns
	 * the first hit. No hit throws SecurityException, an unchecked exception beyond the declared
	 * NamingException.
	 */
	private SearchResult searchForUser(String domain, String userName,
			LdapContext searchCtxt, DomainConfig domainConfig)
			throws NamingException {
		String filter = "{0}={1}";
		SearchControls ctrl = new SearchControls();
		ctrl.setSearchScope(SearchControls.SUBTREE_SCOPE);
		
		NamingEnumeration<SearchResult> searchResults = searchCtxt.search(domainConfig.getBaseDnToUsers(),
				filter, new Object[] { domainConfig.getUserAttribute(),
				userName }, ctrl);
		if (! searchResults.hasMoreElements())
			throw new SecurityException("User [" + userName + "] not found in domain [" + domain +  "].");
		return searchResults.next();
	}

	/**
	 * Returns each memberOf value as a string, in the order the directory gives them, or an empty
	 * vector when the attribute is missing.
	 */
	private Vector<String> getMemberOfDns(Attributes userAttributes)
			throws NamingException {
		
		Vector<String> groupDns = new Vector<String>();
	
		Attribute memberOfAttribute = userAttributes.get("memberOf");
		if (memberOfAttribute != null) {
			
			NamingEnumeration<?> memberOfAttributes = memberOfAttribute.getAll();
			while (memberOfAttributes.hasMoreElements()) {
				String groupDn = memberOfAttributes.nextElement().toString();
				
				if (log.isTraceEnabled()) {
					// Runs only at trace level, so a DN that LdapName cannot parse throws
					// InvalidNameException only when trace logging is on.
					String groupName = getCnOfDn(groupDn);
					log.trace("Found memberOf element with groupDn [" + groupDn
							+ "] and CN [" + groupName
							+ "]");
				}
		
				groupDns.add(groupDn);
			}
		}
		return groupDns;
	}

	/**
	 * Runs one subtree search per group DN, based at that DN made relative to the server URI and
	 * filtered on distinguishedName equal to the full DN. Each hit becomes an AdsGroup, so three
	 * memberOf values cost three searches. An empty input returns an empty vector without
	 * searching or logging.
	 */
	private Vector<DomainGroup> getDomainGroups(LdapContext searchCtxt,
			DomainConfig domainConfig, URI uri, Vector<String> groupDns) throws NamingException {
		
		Vector<DomainGroup> userGroups = new Vector<DomainGroup>();
		SearchControls ctrl = new SearchControls();
		ctrl.setSearchScope(SearchControls.SUBTREE_SCOPE);
		
		NamingEnumeration<SearchResult> groupResults = null;
		
		if (groupDns.size() > 0) {
			for (String groupDn : groupDns) { 
				String groupFilter = "distinguishedName={0}";
				if (log.isDebugEnabled())
					log.debug("Searching [{}] with args {}", groupFilter, groupDn);				
				
				String relativeDn = AdsHelper.getRelativeDn(uri, "", groupDn);

				groupResults = searchCtxt.search(relativeDn, groupFilter, new Object[] { groupDn }, ctrl);
				while (groupResults.hasMoreElements()){
					
					SearchResult groupResult = groupResults.next();
					// A null result ends the loop for this DN only; the outer loop goes on to the
					// next DN.
					if (groupResult == null) {
						break;
					}
					
					AdsGroup adsGroup = AdsHelper.createGroup(domainConfig, groupResult);
					if (log.isTraceEnabled())
						log.trace("Found group object: [{}]", adsGroup.toString());

					userGroups.add(adsGroup);
				}
			}
			debugLogFoundGroups(userGroups);
		}
		return userGroups;
	}

	/**
	 * Joins domain and group name with a backslash and separates entries with ", ", e.g.
	 * "CORP\Admins, CORP\Users"; the string is built only at debug level.
	 */
	private void debugLogFoundGroups(
			Vector<DomainGroup> userGroups) {
		if (log.isDebugEnabled()) {
			StringBuilder groupNames = new StringBuilder();

			for (DomainGroup group : userGroups) {
				if (groupNames.length() != 0) {
					groupNames.append(", ");
				}
				groupNames.append(group.getDomain()).append("\\").append(group.getGroupName());
			}
			log.debug("Found user groups: [" + groupNames + "]");
		}
	}

	/**
	 * Determines the cn of a Dn
	 */
	private String getCnOfDn(String groupDn) throws InvalidNameException {
		// LdapName lists its RDNs from rightmost to leftmost, so the first CN found is the one
		// nearest the root: "CN=Admins,OU=Groups,DC=x" gives "Admins", but "CN=A,CN=Users,DC=x"
		// gives "Users". The type check is case-sensitive, and null comes back when no CN matches.
		LdapName groupDnName = new LdapName(groupDn);
		for (Rdn rdn : groupDnName
				.getRdns()) {
			if ("CN".equals(rdn.getType())) {
				Object cnValue = rdn.getValue();
				if (cnValue == null) {
					return null;
				} else {
					return cnValue.toString();
				}
			}
		}
		return null;
	}

	/**
	 * Requires a known domain and bind credentials with a non-empty user name, because the group,
	 * member and user lookups all bind with them. tryLogin does not call this, since BINDADS needs
	 * no bind credentials.
	 */
	private DomainConfig getCorrectDomainConfig(String domain) {
		DomainConfig domainConfig = configurationService.getDomainController(domain);
		if (domainConfig == null)
			throw new SecurityException("Invalid domain [" + domain
					+ "] specified.");
		if (domainConfig.getBindCredentials() == null || domainConfig.getBindCredentials().getUserName() == null || domainConfig.getBindCredentials().getUserName().length() == 0)
			throw new SecurityException("Domain [" + domain
					+ "] has no bind dn.");
		return domainConfig;
	}

	@Override
	public List<DomainPrincipal> getGroupMembers(String domain, String groupName) {
		LdapContext searchCtxt = null;
		ClassLoader ocl = Thread.currentThread().getContextClassLoader();

		try {
			Thread.currentThread().setContextClassLoader(ClassLoader.getSystemClassLoader());

			DomainConfig domainConfig = getCorrectDomainConfig(domain);

			URI uri = AdsHelper.resolveServerURI(domainConfig.getControllerUri());			
			searchCtxt = AdsHelper.connectToADS(uri, domainConfig.getBindCredentials(), domainConfig.getAuthMechanism());
			if (log.isDebugEnabled())
				log.debug("Sucessfully connected to LDAP server [{}] for domain [{}].", uri, domain);

			SearchControls ctrl = new SearchControls();
			ctrl.setSearchScope(SearchControls.SUBTREE_SCOPE);

			String groupFilter = "{0}={1}";
			if (log.isDebugEnabled())
				log.debug("Searching group [{}] in domain [{}]", groupName, domain);
			
			// Looks up the group by groupAttribute under the groups base DN and keeps only the
			// first match.
			NamingEnumeration<SearchResult> groupSearchResults = searchCtxt.search(domainConfig.getBaseDnToGroups(), groupFilter, new Object[] { domainConfig.getGroupAttribute(), groupName}, ctrl);			
			if (!groupSearchResults.hasMoreElements()) {
				throw new SecurityException("Group [" + groupName + "] not found in domain [" + domain +  "].");
			}
			SearchResult groupResult = groupSearchResults.next();
			String groupDN = AdsHelper.getAbsoluteDn(uri, domainConfig.getBaseDnToGroups(), groupResult);

			log.debug("Group [" + groupName + "] has full DN [" + groupDN + "].");
						
			String memberFilter = "memberOf={0}";
			if (log.isDebugEnabled())
				log.debug("Searching [{}] with args {}", memberFilter, groupDN);

			// Matches users under the users base DN whose memberOf equals the group's full DN,
			// that is, the group's direct members.
			NamingEnumeration<SearchResult> searchResults = searchCtxt.search(domainConfig.getBaseDnToUsers(), memberFilter, new Object[] { groupDN }, ctrl);

			Vector<DomainPrincipal> memberPrincipals = new Vector<DomainPrincipal>();
			while (searchResults.hasMoreElements()) {

				SearchResult memberResult = searchResults.next();				
				if (memberResult == null) {
					break;
				}

				AdsPrincipal memberPrincipal = AdsHelper.createPrincipal(domainConfig, memberResult);
				log.debug("Found group member: [{}]", memberPrincipal.toString());
				memberPrincipals.add(memberPrincipal);
			}

			// A group with no matching members yields an empty list, not null; null comes back
			// only from the catch.
			if (memberPrincipals.size() == 0) {
				log.warn("Group [" + groupName + "] found in domain [" + domain + "] does not exist or has no members.");
			}
			else {
				log.debug("Group [" + groupName + "] found in domain [" + domain + "] has " + memberPrincipals.size() + " members.");
			}

			searchCtxt.close();
			searchCtxt = null;
			return memberPrincipals;
		} catch (Exception e) {
			if (log.isDebugEnabled())
				log.debug("Caught exception during LDAP authentication", e);
			return null;
		} finally {
			if (searchCtxt != null) {
				try {
					searchCtxt.close();
				} catch (NamingException e) {
					log.warn("Error closing LDAP context", e);
				}
			}
			if (ocl != null)
				Thread.currentThread().setContextClassLoader(ocl);
		}	
	}
	
	@Override
	public int getSupportedFeatures(String domain) {
		return 52;
	}

	/**
	 * Returns the principal for the first user matching userAttribute=userName under the users
	 * base DN, or null when none matches or any step fails.
	 */
	@Override
	public DomainPrincipal searchUser(String domain, String userName) {
		LdapContext searchCtxt = null;
		ClassLoader ocl = Thread.currentThread().getContextClassLoader();
		try {
			Thread.currentThread().setContextClassLoader(ClassLoader.getSystemClassLoader());

			DomainConfig domainConfig = getCorrectDomainConfig(domain);

			URI uri = AdsHelper.resolveServerURI(domainConfig.getControllerUri());
			searchCtxt = AdsHelper.connectToADS(uri, domainConfig.getBindCredentials(), domainConfig.getAuthMechanism());
			if (log.isDebugEnabled())
				log.debug("Sucessfully connected to LDAP server [{}] for domain [{}].", uri, domain);

			SearchControls ctrl = new SearchControls();
			ctrl.setSearchScope(SearchControls.SUBTREE_SCOPE);

			String filter = "{0}={1}";
			if (log.isDebugEnabled())
				log.debug("Searching [{}={}]...", domainConfig.getUserAttribute(), userName);
			NamingEnumeration<SearchResult> searchResults = searchCtxt.search(domainConfig.getBaseDnToUsers(), filter, new Object[] { domainConfig.getUserAttribute(), userName }, ctrl);
			if (! searchResults.hasMoreElements())
				throw new SecurityException("User [" + userName + "] not found in domain [" + domain +  "].");
			SearchResult result = searchResults.next();
			String userDn = AdsHelper.getAbsoluteDn(uri, domainConfig.getBaseDnToUsers(), result);
			log.info("User [{}] found in domain [{}] resolved to DN [{}].", userName, domain, userDn);

			AdsPrincipal userPrincipal = AdsHelper.createPrincipal(domainConfig, result);
			searchCtxt.close();
			searchCtxt = null;			
			return userPrincipal;
		} catch (Exception e) {
			if (log.isDebugEnabled())
				log.debug("Caught exception during LDAP authentication", e);
			return null;
		} finally {
			if (searchCtxt != null) {
				try {
					searchCtxt.close();
				} catch (NamingException e) {
					log.warn("Error closing LDAP context", e);
				}
			}
			if (ocl != null)
				Thread.currentThread().setContextClassLoader(ocl);
		}			
	}

	@Override
	public void sendPassword(String domain, String username) {
		throw new UnsupportedOperationException();
	}	
	
	public ConfigurationService getConfigurationService() {
		return configurationService;
	}
	
	public synchronized void setGroupInfoCache(GroupInfoCache groupInfoCache) {
		this.groupInfoCache = groupInfoCache;
	}

	public void setConfigurationService(ConfigurationService configurationService) {
		this.configurationService = configurationService;
	}
}
