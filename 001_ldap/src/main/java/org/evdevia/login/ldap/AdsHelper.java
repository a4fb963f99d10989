/*
 * Turns configured domain settings into LDAP connections and login objects. resolveServerURI maps
 * ads, adss, gc and gcs URIs to a concrete ldap or ldaps URI through querySRV, which runs a DNS
 * SRV lookup and then a TXT lookup on the chosen host. connectToADS opens an LdapContext for the
 * resulting URI. createPrincipal and createGroup build AdsPrincipal and AdsGroup objects from
 * search results, using the attribute names in a DomainConfig. getAbsoluteDn and getRelativeDn
 * convert between full DNs and names relative to the URI path plus a search base.
 */
package org.evdevia.login.ldap;

import java.net.PasswordAuthentication;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Declared abstract so it cannot be instantiated. Every member is static, and the only state is
 * the logger and the USER_ACCOUNT_DISABLED mask.
 */
public abstract class AdsHelper {
	
	private static final Logger log = LoggerFactory.getLogger(AdsHelper.class);
	
	public static URI querySRV(String dnsDomain, String srvName) throws NamingException {
		String[] dnsSRVQueryType = new String[] {"SRV"};
		String[] dnsTXTQueryType = new String[] {"TXT"};
		
		// Uses the JDK's JNDI DNS provider. The context is closed in the finally block on every
		// path, including thrown exceptions.
		Hashtable<String, String> dnsEnv = new Hashtable<>();
		dnsEnv.put("java.naming.factory.initial",
				"com.sun.jndi.dns.DnsContextFactory");
		DirContext dnsContext = new InitialDirContext(dnsEnv);
		try {
			if (log.isDebugEnabled())
				log.debug("Starting DNS query for [SRV " + srvName + "]...");

			Attributes dnsQueryResult;
			// Looks up the name srvName.dnsDomain, for example "_ldap._tcp.corp.example.com".
			dnsQueryResult = dnsContext.getAttributes(srvName + "." + dnsDomain, dnsSRVQueryType);

			if (dnsQueryResult == null)
				throw new NamingException("SRV record [" + srvName + "] could not be found.");

			if (log.isDebugEnabled())
				log.debug("Parsing DNS query result for [SRV " + srvName + "].");

			// Lowest priority wins, and among equal priorities the highest weight wins. The
			// sentinels make the first record always selected.
			long minPriority = Long.MAX_VALUE;
			long maxWeight = Long.MIN_VALUE;
			String found = null;
			int foundPort = -1;
			for (NamingEnumeration<? extends Attribute> dnsRR = dnsQueryResult.getAll(); dnsRR.hasMoreElements();) {
				Attribute rr = dnsRR.next();
				for (Enumeration<?> vals = rr.getAll(); vals.hasMoreElements();) {
					String srvRecord = vals.nextElement().toString();
					
					if (log.isDebugEnabled())
						log.debug("Found record [SRV " + srvRecord + "].");
					
					// An SRV value reads "priority weight port target", for example "0 100 389
					// dc1.corp.example.com.".
					StringTokenizer st = new StringTokenizer(srvRecord);
					long priority = Long.parseLong(st.nextToken());
					long weight = Long.parseLong(st.nextToken());
					// With "0 50 389 a." seen first, "0 100 389 b." replaces it because of its
					// higher weight, and "1 900 389 c." does not replace it because its priority
					// is higher. On an exact tie, the earlier record stays.
					if ((priority < minPriority) || ((priority == minPriority) && (weight > maxWeight))) {
						if (log.isDebugEnabled())
							log.debug("Select record [SRV " + srvRecord + "].");
						
						minPriority = priority;
						maxWeight = weight;
						// Port and target are parsed only for a record that gets selected, so they
						// always belong to the same record as minPriority and maxWeight.
						foundPort = Integer.parseInt(st.nextToken());
						found = st.nextToken();
					}
				}
			}

			if (found == null) {
				throw new NamingException("Query for SRV [" + srvName + "] returned an empty result set.");
			}

			// A trailing dot marks an absolute name and is stripped. A name without one is taken
			// as relative and qualified with dnsDomain.
			if (found.endsWith(".")) {
				found = found.substring(0, found.length() - 1);
			} else {
				found = found + "." + dnsDomain;
			}
			
			log.info("Resolved SRV record [" + srvName + "] to [" + found + "].");
			
			if (log.isDebugEnabled())
				log.debug("Starting DNS query for [TXT " + found + "]...");

			// The second lookup asks for TXT records of the selected host, reusing the same DNS
			// context.
			dnsQueryResult = dnsContext.getAttributes(found, dnsTXTQueryType);

			if (dnsQueryResult == null)
				throw new NamingException("TXT record [" + found + "] could not be found.");

			if (log.isDebugEnabled())
				log.debug("Parsing DNS query result for [TXT " + found + "].");

			URI ret = null;
			for (NamingEnumeration<? extends Attribute> dnsRR = dnsQueryResult.getAll(); dnsRR.hasMoreElements();) {
				Attribute rr = dnsRR.next();
				for (Enumeration<?> vals = rr.getAll(); vals.hasMoreElements();) {
					String txtRecord = vals.nextElement().toString();

					if (log.isDebugEnabled())
						log.debug("Found record [TXT " + txtRecord + "].");
					
					if (txtRecord.startsWith("service:ldap://") || txtRecord.startsWith("service:ldaps://"))  {
						try {
							ret = new URI(txtRecord.substring(8));
							log.info("Resolved TXT record [" + found + "] to [" + ret + "].");
						} catch (URISyntaxException e) {
							log.warn("Record [TXT " + txtRecord + "] does not contain a well-formatted ldap-URI.");
						}
					}
				}
			}
			
			if (ret == null) {
				try {
					String bindDN = convertDomainToDN(dnsDomain);
					ret = new URI("ldap", null, found, foundPort, bindDN, null, null);
					if (log.isDebugEnabled())
						log.debug("Record [TXT " + found + "] was not of type service:ldap(s), final URI from SRV record is [" + ret + "].");
				} catch (URISyntaxException e) {
					throw new NamingException("Unable to build a valid URI from SRV record [" + found + "].");
				}
			}
			return ret;
		} finally {
			dnsContext.close();
		}
	}
	
	/**
	 * Locates a domain controller through the standard _ldap._tcp SRV name.
	 */
	public static URI findAds(String dnsDomain) throws NamingException {
		return querySRV(dnsDomain, "_ldap._tcp");
	}
	
	/**
	 * Locates a global catalog server through the _msdcs gc SRV name.
	 */
	public static URI findGCServer(String dnsDomain) throws NamingException {
		return querySRV(dnsDomain, "_ldap._tcp.gc._msdcs");
	}
	
	/**
	 * Builds a DN path with a leading "/", suitable as a URI path. "corp.example.com" gives
	 * "/dc=corp,dc=example,dc=com", and "" gives "".
	 */
	public static String convertDomainToDN(String dnsDomain) {
		StringBuffer dc = new StringBuffer();
		
		int opos = 0;
		// Each pass emits the label between opos and the next dot: "/" before the first label and
		// "," before later ones. For "corp.example.com" the dots at 4 and 12 yield dc=corp and
		// dc=example. The next search finds no dot and returns -1, which ends the loop.
		for (int pos; (pos = dnsDomain.indexOf('.', opos)) >= opos; opos = pos + 1) {
			dc.append(opos > 0 ? ',' : '/');
			dc.append("dc=");
			dc.append(dnsDomain.substring(opos, pos));
		}
		// Appends the text after the last dot. With a trailing dot, as in "example.com.", opos
		// equals the length and nothing is appended.
		if (dnsDomain.length() > opos) {
			dc.append(opos > 0 ? ',' : '/');
			dc.append("dc=");
			dc.append(dnsDomain.substring(opos));
		}
		
		return dc.toString();
	}

	public static URI resolveServerURI(String uriString) throws NamingException, URISyntaxException {
		URI uri = new URI(uriString);
		return resolveServerURI(uri);
	}
	
	/**
	 * Prepends an ADS URI's own path, which must start with "/", to the DN path of the resolved
	 * URI. A null path or one without a leading slash leaves the URI unchanged.
	 */
	private static URI addSubContext(URI uri, String subContext) throws NamingException {
		if ((subContext != null) && subContext.startsWith("/")) {
			
			String subPath;
			if ((uri.getPath() != null) && uri.getPath().startsWith("/")) {
				// The subcontext is the more specific part, so it goes first. For example,
				// "/ou=Users" on path "/dc=corp,dc=example" gives "/ou=Users,dc=corp,dc=example".
				subPath = subContext + "," + uri.getPath().substring(1);
			} else {
				subPath = subContext;
			}

			try {
				if (log.isDebugEnabled())
					log.debug("Resolved ADS subContext [{}] to absolute path [{}].", subContext, subPath);
				// Keeps scheme, authority and query and drops any fragment.
				return new URI(uri.getScheme(), uri.getAuthority(), subPath, uri.getQuery(), null);
			} catch (URISyntaxException e) {
				throw new NamingException("Cannot append subcontext [" + subContext + "] to URI [" + uri + "]: " + e.getMessage());
			}
		} else {
			return uri;
		}
	}
	
	/**
	 * Rebuilds a plain ldap URI under the ldaps scheme from its host, path and query. Any other
	 * scheme, or null, is returned as is.
	 */
	private static URI changeLDAPToLDAPS(URI uri) throws URISyntaxException {
		if ((uri != null) && "ldap".equals(uri.getScheme())) {
			return new URI("ldaps", uri.getHost(), uri.getPath(), uri.getQuery(), null);
		} else {
			return uri;
		}
	}
	
	/**
	 * ldap and ldaps URIs pass through unchanged. For ads, adss, gc and gcs the URI host is taken
	 * as the DNS domain to search and the URI path as the subcontext. The variants ending in "s"
	 * are then switched to ldaps. Any other scheme throws NamingException.
	 */
	public static URI resolveServerURI(URI uri) throws NamingException, URISyntaxException {
		final URI ret;
		if ("ldap".equals(uri.getScheme()) || "ldaps".equals(uri.getScheme())) {
			ret = uri;
		} else if ("ads".equals(uri.getScheme())) {
			ret = addSubContext(findAds(uri.getHost()), uri.getPath());
		} else if ("adss".equals(uri.getScheme())) {
			ret = changeLDAPToLDAPS(addSubContext(findAds(uri.getHost()), uri.getPath()));
		} else if ("gc".equals(uri.getScheme())) {
			ret = addSubContext(findGCServer(uri.getHost()), uri.getPath());
		} else if ("gcs".equals(uri.getScheme())) {
			ret = changeLDAPToLDAPS(addSubContext(findGCServer(uri.getHost()), uri.getPath()));
		} else {
			throw new NamingException("Unsupported URI scheme [" + uri.getScheme() + "] given.");
		}
		return ret;
	}
	
	/**
	 * Opens an LDAP context for url. A null auth binds anonymously; otherwise it binds as auth's
	 * user with the given JNDI authentication mechanism, such as "simple". Bind failures surface
	 * as NamingException from the context constructor.
	 */
	public static LdapContext connectToADS(URI url, PasswordAuthentication auth,
			String authMechanism) throws NamingException {
		Hashtable<String, String> env = new Hashtable<>();
		env.put("java.naming.factory.initial",
				"com.sun.jndi.ldap.LdapCtxFactory");
		env.put("java.naming.provider.url",
				url.toString());
		// Referrals returned by the server are followed rather than reported as exceptions.
		env.put("java.naming.referral", "follow");
		if (auth == null) {
			if (log.isDebugEnabled())
				log.debug("Binding anonymously to URL [" + url + "].");
			env.put("java.naming.security.authentication", "none");
		} else {
			if (log.isDebugEnabled())
				log.debug("Binding as user [" + auth.getUserName() + "] to URL [" + url + "] with mechanism [" + authMechanism + "].");
			env.put("java.naming.security.authentication",
					authMechanism);
			env.put("java.naming.security.principal",
					auth.getUserName());
			env.put("java.naming.security.credentials",
					new String(auth.getPassword()));
		}
		// Passes no request controls.
		return new InitialLdapContext(env, null);
	}
	
	/**
	 * Builds the principal for a user search result, or returns null if either argument is null.
	 * Every attribute falls back quietly: name and display name default to the result name, and a
	 * missing attribute only logs a warning.
	 */
	public static AdsPrincipal createPrincipal(DomainConfig domainConfig, SearchResult result) throws NamingException {
		if (domainConfig == null || result == null)
			return null;
		
		String userDn = result.getName();
		Attributes userAttributes = result.getAttributes();
		String userName = userDn;
		String prettyName = userDn;
		String eMailAddress = null;
		
		if (userAttributes == null) {
			log.warn("Search result with DN [" + userDn + "] has no attributes");
		} else {
			// Attribute.get returns only the first value, so further values of a multi-valued
			// attribute are ignored.
			final Attribute userNameAttribute = userAttributes.get(domainConfig.getUserAttribute());
			if (userNameAttribute == null || userNameAttribute.get() == null) {
				log.warn("Search result with DN [" + userDn + "] without userName attribute " + domainConfig.getUserAttribute());
			} else {
				userName = userNameAttribute.get().toString(); 
				log.debug("Search result with DN [" + userDn + "] has userName attribute " + domainConfig.getUserAttribute() + " with value " + userName);
			}
			
			final Attribute prettyNameAttribute = userAttributes.get(domainConfig.getPrettyNameAttribute());
			if (prettyNameAttribute == null || prettyNameAttribute.get() == null) {
				log.warn("Search result with DN [" + userDn + "] without prettyName attribute " + domainConfig.getPrettyNameAttribute());
			} else {
				prettyName = prettyNameAttribute.get().toString();
				log.debug("Search result with DN [" + userDn + "] has prettyName attribute " + domainConfig.getPrettyNameAttribute() + " with value " + prettyName);
			}
			
			final Attribute mailAttribute = userAttributes.get(domainConfig.getEMailAddressAttribute());
			if (mailAttribute == null || mailAttribute.get() == null) {
				log.warn("Search result with DN [" + userDn + "] without eMailAddress attribute " + domainConfig.getEMailAddressAttribute());
			} else {
				eMailAddress = mailAttribute.get().toString();
				log.debug("Search result with DN [" + userDn + "] has eMailAddress attribute " + domainConfig.getEMailAddressAttribute() + " with value " + mailAttribute);
			}
		}

		final String ma = domainConfig.getMobileAttribute();
		final String tka = domainConfig.getTokenIdsAttribute();
		// With neither mobile nor token attribute configured, a plain AdsPrincipal is returned.
		// Otherwise the result is always an MFAAdsPrincipal, whose mobile number or token list may
		// still be null.
		if (ma == null && tka == null) {
			return new AdsPrincipal(userName, domainConfig.getDomain(), prettyName, eMailAddress);
		}
		
		String mobileNumber = null;
		String[] tokenIds = null;
		
		// An unconfigured name or an absent attribute set both give a null attribute. This path
		// logs a warning for each of the two attributes that is not configured or not found.
		final Attribute mobileAttribute = ma == null || userAttributes == null ? null : userAttributes.get(ma);
		if (mobileAttribute == null || mobileAttribute.get() == null) {
			log.warn("Search result with DN [" + userDn + "] without mobile attribute " + ma);
		} else {
			mobileNumber = mobileAttribute.get().toString();
			log.debug("Search result with DN [" + userDn + "] has mobile attribute " + ma + " with value " + mobileAttribute);
		}
		
		final Attribute tokenIdsAttribute = tka == null || userAttributes == null ? null : userAttributes.get(tka);
		if (tokenIdsAttribute == null || tokenIdsAttribute.get() == null) {
			log.warn("Search result with DN [" + userDn + "] without tokenIds attribute " + tka);
		} else {
			String tokenIds_s = tokenIdsAttribute.get().toString();
			log.debug("Search result with DN [" + userDn + "] has tokenIds attribute " + tka + " with value " + tokenIdsAttribute);
			// Token ids are whitespace-separated in one value: "  t1   t2 " gives ["t1", "t2"].
			tokenIds = tokenIds_s.trim().split("\\s+");
		}

		return new MFAAdsPrincipal(userName, domainConfig.getDomain(), prettyName, eMailAddress, mobileNumber, tokenIds);
	}
	
	/**
	 * Builds a group from a search result in the same way as createPrincipal. It returns null for
	 * null arguments and uses the result name as the fallback for both group name and display
	 * name.
	 */
	public static AdsGroup createGroup(DomainConfig domainConfig, SearchResult result) throws NamingException {
		if (domainConfig == null || result == null)
			return null;
		
		String groupDn = result.getName();
		Attributes groupAttributes = result.getAttributes();
		String groupName = groupDn;
		String prettyName = groupDn;
		if (groupAttributes == null) {
			log.warn("Search result with DN [" + groupDn + "] has no attributes");
		} else {
			Attribute groupNameAttribute = groupAttributes.get(domainConfig.getGroupAttribute());
			if (groupNameAttribute == null || groupNameAttribute.get() == null) {
				log.warn("Search result with DN [" + groupDn + "] without attribute "
						+ domainConfig.getGroupAttribute());
			} else {
				groupName = groupNameAttribute.get().toString();
				log.debug("Search result with DN [" + groupDn + "] has groupName attribute " + domainConfig.getGroupAttribute() + " with value "
						+ groupName);
			}
			
			Attribute prettyNameAttribute = groupAttributes.get(domainConfig.getPrettyNameAttribute());
			if (prettyNameAttribute == null || prettyNameAttribute.get() == null) {
				log.warn("Search result with DN [" + groupDn + "] without attribute "
						+ domainConfig.getPrettyNameAttribute());
			} else {
				prettyName = prettyNameAttribute.get().toString();
				log.debug("Search result with DN [" + groupDn + "] has prettyName attribute " + domainConfig.getPrettyNameAttribute() + " with value "
						+ prettyName);
			}
		}

		return new AdsGroup(groupName, domainConfig.getDomain(), prettyName);
	}
	
	/**
	 * Returns the result name directly when the result is already absolute. Otherwise it joins the
	 * base DN from the URI path, additionalBasePath and the relative result name into one DN.
	 * Throws InvalidNameException if any part is not a valid DN.
	 */
	public static String getAbsoluteDn(URI uri, String additionalBasePath, SearchResult gotResult) throws InvalidNameException {
		if (!gotResult.isRelative()) {
			return gotResult.getName();
		}
		
		// The URI path carries a leading "/" that is not part of the DN, and a null path is
		// treated as the empty DN.
		String baseDnUriPathString = uri.getPath() == null ? "" : uri.getPath().startsWith("/") ? uri.getPath().substring(1) : uri.getPath();
		Name baseDnOFUriPath = new LdapName(baseDnUriPathString);
		
		Name baseDnSearchedSubTree = new LdapName(additionalBasePath);
		Name relativeDn = new LdapName(gotResult.getName());
		// LdapName.addAll appends components on the more specific (left) side and mutates the
		// receiver. For example, base "dc=corp,dc=example", search base "ou=Users" and relative
		// "cn=Bob" give "cn=Bob,ou=Users,dc=corp,dc=example".
		Name fullDn = baseDnOFUriPath.addAll(baseDnSearchedSubTree).addAll(relativeDn);
		return fullDn.toString();
	}
	
	/**
	 * Inverse of getAbsoluteDn. It strips the base DN, formed from the URI path and
	 * additionalBasePath, off absolutePath. It returns "" when the two are equal and null when
	 * absolutePath does not lie below the base.
	 */
	public static String getRelativeDn(URI uri, String additionalBasePath, String absolutePath) throws InvalidNameException {
		String baseDnUriPathString = uri.getPath() == null ? "" : uri.getPath().startsWith("/") ? uri.getPath().substring(1) : uri.getPath();
		Name baseDnOfUriPath = new LdapName(baseDnUriPathString);
		
		Name baseDnSearchedSubTree = new LdapName(additionalBasePath);
		Name fullBaseDn = baseDnOfUriPath.addAll(baseDnSearchedSubTree);
		
		Name absoluteDn = new LdapName(absolutePath);
		
		// Must come before the size test, because equal names have equal size and would otherwise
		// get null.
		if (absoluteDn.equals(fullBaseDn)) {
			return "";
		}
		
		if (absoluteDn.size() <= fullBaseDn.size()) {
			return null;
		}
		
		// LdapName.startsWith compares the rightmost, least specific components, so this checks
		// that the base is an ancestor.
		if (!absoluteDn.startsWith(fullBaseDn)) {
			return null;
		}
		
		// With base size 3 for "ou=Users,dc=corp,dc=example", the absolute
		// "cn=Bob,ou=Users,dc=corp,dc=example" leaves "cn=Bob".
		Name relativePath = absoluteDn.getSuffix(fullBaseDn.size());
		return relativePath.toString();
	}
	
	/**
	 * Bit mask tested against the userAccountControl value in isDisabledAdUser.
	 */
	public static int USER_ACCOUNT_DISABLED = 2;
	

	/**
	 * userAttributes must not be null. A missing userAccountControl attribute counts as enabled.
	 */
	public static boolean isDisabledAdUser(Attributes userAttributes) throws NamingException {
		
		Attribute userAccountControl = userAttributes.get("userAccountControl");
		if (userAccountControl == null || userAccountControl.get() == null) {
			log.trace("userAccountControl was null");
			return false;
		}
		
		String attributeValue = userAccountControl.get().toString();
		// A non-numeric value throws NumberFormatException instead of returning false.
		int intValue = Integer.parseInt(attributeValue);
		// For example, 514 (512 + 2) has the bit set and is disabled, while 512 does not and is
		// enabled.
		return (intValue & USER_ACCOUNT_DISABLED) > 0;
	}
}
