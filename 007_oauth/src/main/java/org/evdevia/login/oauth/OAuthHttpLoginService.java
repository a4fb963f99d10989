/*
 * Authenticates HTTP requests for OAuth/OpenID logins. A request is recognised by a session cookie
 * whose value is looked up in the LoginInfoCache. When a delegate domain is set and no cookie is
 * sent, a raw Bearer token from the Authorization header is turned into a principal and cached
 * instead. checkLoginInfo refreshes tokens through the OAuthHttpClient when the cached session
 * asks for it, and purges the session when the refresh or re-parse fails. When no OAuth session is
 * found, most calls fall back to an alternative HttpLoginService looked up by name. tryLogin
 * parses the principal from a token response, stores it and writes the session cookie; the
 * collaborators must be injected through the setters before any request arrives.
 */
package org.evdevia.login.oauth;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.Principal;
import java.time.Clock;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeoutException;

import javax.security.auth.login.LoginException;

import org.evdevia.login.htpasswd.jaas.HtpasswdAuthServiceFactory;
import org.evdevia.login.htpasswd.jaas.HtpasswdGroup;
import org.evdevia.login.htpasswd.jaas.IHtpasswdAuthService;
import org.evdevia.login.adapter.http.SameSitePolicy;
import org.evdevia.login.jbo.jwt.JWToken;
import org.evdevia.login.oauth.i18n.OAuthMessages;
import org.evdevia.svc.api.ServiceRegistry;
import org.evdevia.util.aop.ThreadLocalManager;
import org.evdevia.util.aop.i18n.Messages;
import org.evdevia.util.http.sec.HttpLoginService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OAuthHttpLoginService implements HttpLoginService {
	private static final Logger log = LoggerFactory.getLogger(OAuthHttpLoginService.class);

	/**
	 * checkPermission grants this context unconditionally, so users without a session can still
	 * reach the login page.
	 */
	private static final String LOGIN_URL = "/oauth-login/login";
	private static final String REDIRECT_URL = "/oauth-login/auth";

	/**
	 * Minutes; every use multiplies by 60000L, so 30 becomes 1,800,000 ms, computed in long
	 * arithmetic.
	 */
	private int sessionTimeout;
	/**
	 * Cookie name both searched by parseCookie and written by tryLogin; changing it makes earlier
	 * session cookies unrecognised.
	 */
	private String sessionCookie;
	private boolean secureCookie;
	private SameSitePolicy sameSitePolicy;
	private String alternativeMechanism;
	/**
	 * When non-empty, requests without a session cookie may authenticate with a Bearer token
	 * checked against this domain.
	 */
	private String delegateDomain;
	private TokenType delegateTokenType;
	private LoginInfoCache loginInfoCache;
	private ConfigurationService configurationService;
	private OAuthHttpClient oauthHttpClient;
	private TokenValidator tokenValidator;
	private final ServiceRegistry serviceRegistry;

	public OAuthHttpLoginService(ServiceRegistry serviceRegistry) {
		this.serviceRegistry = serviceRegistry;
	}

	/**
	 * Returns null when no mechanism is configured or when it names this OAuth mechanism itself,
	 * which would otherwise make every fallback call recurse into this service; the registry is
	 * consulted on each call, so no instance is kept.
	 */
	HttpLoginService getAlternativeService() {
		if (alternativeMechanism == null || alternativeMechanism.isBlank()
				|| OAuthLoginComponent.LOGIN_MECHANISM.equals(alternativeMechanism)) {
			return null;
		}
		return serviceRegistry.getService(alternativeMechanism, HttpLoginService.class).get();
	}

	@Override
	public String getLoginUrl() {
		return LOGIN_URL;
	}

	public String getRedirectUrl() {
		return REDIRECT_URL;
	}

	/**
	 * Splits the header at ';' and each pair at its first '=' only (limit 2), so a value
	 * containing '=' stays whole: "a=1; SID = x=y" yields "x=y" for cookie SID. Pairs without '='
	 * are skipped, the first match wins, and null means no header or no matching name.
	 */
	private final String parseCookie(HttpServletRequest req) {
		String cookieHeader = req.getHeader("Cookie");
		if (cookieHeader == null) {
			return null;
		}
		String[] allCookies = cookieHeader.split(" *; *");
		for (String s : allCookies) {
			String[] kv = s.split(" *= *", 2);
			if (kv.length == 2) {
				if (kv[0].equals(sessionCookie)) {
					return kv[1];
				}
			}
		}
		return null;
	}

	/**
	 * A sent session cookie takes precedence: if the cache has no entry for it, the request is not
	 * retried as a Bearer token.
	 */
	private LoginInfo getLoginInfoFromCookie(HttpServletRequest req) {
		String sessionId = parseCookie(req);
		if (sessionId == null) {
			if (delegateDomain != null && !delegateDomain.isEmpty()) {
				Locale loc = req.getLocale();
				if (loc == null) {
					loc = Locale.getDefault();
				}
				// Messages are localised by request locale, or the JVM default when the request
				// gives none.
				Messages i18n = OAuthMessages.getMessages(loc);
				return getLoginInfoFromBearerToken(i18n, req);
			}
			return null;
		}
		return loginInfoCache.getLoginInfo(sessionId);
	}

	/**
	 * The "Bearer " prefix is matched case-sensitively after trimming, and substring(7) drops its
	 * seven characters: "  Bearer abc " becomes "abc".
	 */
	private static final String parseBearerToken(HttpServletRequest req) {
		String authHeader = req.getHeader("Authorization");
		if (authHeader == null) {
			return null;
		}
		authHeader = authHeader.trim();
		if (!authHeader.startsWith("Bearer ")) {
			// Not Bearer Token based Authorization
			return null;
		}
		return authHeader.substring(7).trim();
	}

	/**
	 * Cached tokens are returned without revalidation. Otherwise the raw token is wrapped in a
	 * synthetic token response whose type is "jwt" when delegateTokenType is JWT and "bearer" for
	 * any other value; in parsePrincipal "jwt" forces local token validation. Any failure is
	 * logged and yields null, so a bad token looks like an anonymous request.
	 */
	private LoginInfo getLoginInfoFromBearerToken(Messages i18n, HttpServletRequest req) {
		String token = parseBearerToken(req);
		if (token == null) {
			return null;
		}
		LoginInfo ret = loginInfoCache.getByBearerToken(token);
		if (ret != null) {
			return ret;
		}
		// Resolved outside the try block, so a failing domain lookup propagates instead of being
		// logged.
		final DomainConfig domainConfig = configurationService.getDomainManager(delegateDomain).getDomainConfig();
		try {
			final String scope = domainConfig.getScope();
			OAuthTokenResponse response;
			if (delegateTokenType == TokenType.JWT) {
				response = new OAuthTokenResponse(token, "jwt", null, scope, null, null, null, null, Clock.systemDefaultZone());
			} else {
				response = new OAuthTokenResponse(token, "bearer", null, scope, null, null, null, null, Clock.systemDefaultZone());
			}
			final OAuthPrincipal principal = parsePrincipal(delegateDomain, response, i18n);
			return loginInfoCache.createLoginInfo(principal, response, i18n.getLocale(), null, sessionTimeout * 60000L, true);
		} catch (Exception e) {
			log.error("Validation of Bearer Token for domain [" + this.delegateDomain + "] failed", e);
			return null;
		}
	}

	/**
	 * Reuses the original response's redirect URI, state and refresh token together with the
	 * domain's scope, client credentials and options; any exception is logged and mapped to null,
	 * which checkLoginInfo treats as a failed refresh.
	 */
	private OAuthTokenResponse refreshToken(Messages i18n, String domain, OAuthTokenResponse originalResponse) {
		final DomainManager domainManager = configurationService.getDomainManager(domain);
		final DomainConfig domainConfig = domainManager.getDomainConfig();
		URI tokenUri = null;
		try {
			tokenUri = domainManager.getTokenUri();
			final String scope = domainConfig.getScope();
			log.info("Refreshing token from [{}] with redirect URI to [{}].", tokenUri, originalResponse.getRedirectUri());
			return oauthHttpClient.refreshToken(tokenUri, originalResponse.getRedirectUri(),
				originalResponse.getState(), scope, domainConfig.getClientCredentials(), originalResponse.getRefreshToken(), domainConfig.getOptions());
		} catch (Exception e) {
			log.error("Token refresh request to [" + tokenUri + "] failed", e);
			return null;
		}
	}

	/**
	 * A non-null result of checkTokenValidity(60000L) starts a refresh, and a TimeoutException
	 * ends the check with null. After a refresh the principal is parsed again; the session's
	 * expiry is extended only while a principal remains.
	 */
	public LoginInfo checkLoginInfo(HttpServletRequest req) {
		LoginInfo loginInfo = getLoginInfoFromCookie(req);
		if (loginInfo == null) {
			return null;
		}
		OAuthPrincipal ret = loginInfo.getPrincipal();
		if (ret == null) {
			return null;
		}

		try {
			OAuthTokenResponse originalResponse = loginInfo.checkTokenValidity(60000L);
			if (originalResponse != null) {
				// Locale for refresh messages: stored session locale, then request locale, then
				// JVM default.
				Locale loc = null;
				if (loginInfo != null) {
					loc = loginInfo.getLocale();
				}
				if (loc == null) {
					loc = req.getLocale();
				}
				if (loc == null) {
					loc = Locale.getDefault();
				}
				Messages i18n = OAuthMessages.getMessages(loc);
				OAuthTokenResponse response = refreshToken(i18n, ret.getDomain(), originalResponse);
				OAuthPrincipal newPrincipal = null;
				if (response != null) {
					try {
						newPrincipal = parsePrincipal(ret.getDomain(), response, i18n);
					} catch (OAuthTokenErrorResponse | IOException e) {
						log.error("Cannot parse refreshed principal of original principal [" + ret.getName()
								+ "], purging HTTP session.", e);
					}
					// A failed parse also discards the refreshed response, so setCredentials
					// receives null for both and the session entry is removed from the cache
					// below.
					if (newPrincipal == null) {
						response = null;
					}
				}
				loginInfo.setCredentials(response, newPrincipal);
				ret = newPrincipal;
				if (ret == null) {
					loginInfoCache.removeLoginInfo(loginInfo.getSessionId());
				}
			}
		} catch (TimeoutException e) {
			log.warn("Tokens for principal [{}] expired without a refresh URL.", ret.getName());
			return null;
		}
		if (ret != null) {
			// Sliding expiry: each successful check pushes the session lifetime forward by
			// sessionTimeout minutes.
			loginInfo.touch(sessionTimeout * 60000L);
		}

		return loginInfo;
	}

	@Override
	public Principal checkLogin(HttpServletRequest req) {
		LoginInfo loginInfo = checkLoginInfo(req);
		if (loginInfo == null) {
			HttpLoginService alternativeService = getAlternativeService();
			if (alternativeService != null) {
				return alternativeService.checkLogin(req);
			}
			return null;
		}
		return loginInfo.getPrincipal();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public List<? extends Principal> checkLoginGroups(HttpServletRequest req) {
		LoginInfo loginInfo = getLoginInfoFromCookie(req);
		if (loginInfo != null) {
			return (List<? extends Principal>) (List) loginInfo.getPrincipal().getGroups();
		}
		HttpLoginService alternativeService = getAlternativeService();
		if (alternativeService != null) {
			return alternativeService.checkLoginGroups(req);
		}
		return null;
	}

	@Override
	public Locale getLocale(HttpServletRequest req) {
		Locale loc = null;
		LoginInfo loginInfo = getLoginInfoFromCookie(req);
		if (loginInfo != null) {
			loc = loginInfo.getLocale();
		} else {
			HttpLoginService alternativeService = getAlternativeService();
			if (alternativeService != null) {
				loc = alternativeService.getLocale(req);
			}
		}
		if (loc == null) {
			loc = req.getLocale();
		}
		if (loc == null) {
			loc = Locale.getDefault();
		}
		return loc;
	}

	@Override
	public TimeZone getTimeZone(HttpServletRequest req) {
		LoginInfo loginInfo = getLoginInfoFromCookie(req);
		TimeZone tz = null;
		if (loginInfo != null) {
			tz = loginInfo.getTimeZone();
		} else {
			HttpLoginService alternativeService = getAlternativeService();
			if (alternativeService != null) {
				tz = alternativeService.getTimeZone(req);
			}
		}
		if (tz == null) {
			tz = TimeZone.getDefault();
		}
		return tz;
	}

	@Override
	public boolean checkPermission(HttpServletRequest req, String context) {
		if (LOGIN_URL.equals(context)) {
			return true;
		}
		HttpLoginService alternativeService = getAlternativeService();
		if (alternativeService != null) {
			return alternativeService.checkPermission(req, context);
		}
		return false;
	}

	@Override
	public void logout(HttpServletRequest req) {
		String sessionId = parseCookie(req);
		if (sessionId == null) {
			return;
		}
		LoginInfo loginInfo = loginInfoCache.removeLoginInfo(sessionId);
		if (loginInfo != null) {
			log.info("OAuth Logout of [{}].", loginInfo.getPrincipalsInfo());
			DomainManager domainManager = configurationService.getDomainManager(loginInfo.getPrincipal().getDomain());
			DomainConfig domainConfig = domainManager.getDomainConfig();
			if (domainConfig != null && domainConfig.getConfigurationLocation() != null
					&& !domainConfig.getOptions().contains(ConfigOptions.renderUserLogout)) {
				try {
					URI logoutUri = domainManager.getOpenIdLocation("end_session_endpoint");
					if (logoutUri != null && loginInfo.getResponse().getAccessToken() != null) {
						oauthHttpClient.logout(logoutUri, loginInfo.getResponse().getAccessToken());
					}
				} catch (Exception e) {
					log.warn("Unable to retrieve the end_session_endpoint URI for domain [" + loginInfo.getPrincipal().getDomain() + "]", e);
				}
			}
		} else {
			HttpLoginService alternativeService = getAlternativeService();
			if (alternativeService != null) {
				alternativeService.logout(req);
			}
		}
	}

	public List<String> getDomains() {
		return configurationService.getDomains();
	}

	/**
	 * Writes the user's group names under "groups" and then copies the htpasswd claims into the
	 * given map, mutating it in place; a claim named "groups" would replace the group list. A
	 * LoginException propagates to the caller.
	 */
	private static final void fetchJaasInfo(String domain, String user, Map<String, Object> attributes)
			throws LoginException {
		final IHtpasswdAuthService svc = HtpasswdAuthServiceFactory.getService(domain);
		final List<HtpasswdGroup> htpasswdGroups = svc.getUserGroups(user);
		if (htpasswdGroups != null) {
			final List<String> groups = new ArrayList<>(htpasswdGroups.size());
			for (final HtpasswdGroup grp : htpasswdGroups) {
				groups.add(grp.getName());
			}
			if (log.isDebugEnabled()) {
				log.debug("Enhancing OAuth principal [{}/{}] with JAAS groups {}.", domain, user, groups);
			}
			attributes.put("groups", groups);
		}

		final Map<String, String> htpasswdAtts = svc.getUserClaims(user);
		if (htpasswdAtts != null) {
			attributes.putAll(htpasswdAtts);
			if (log.isDebugEnabled()) {
				log.debug("Enhancing OAuth principal [{}/{}] with JAAS attributes {}.", domain, user, htpasswdAtts);
			}
		}
	}

	/**
	 * Binds the login locale to the thread for the duration and unbinds it in finally. The token
	 * is validated locally when the domain has no user location or the type is "jwt"; otherwise,
	 * or when validation returns null but an access token exists, the attributes are loaded from
	 * the user-info endpoint.
	 */
	public OAuthPrincipal parsePrincipal(String domain, OAuthTokenResponse response, Messages i18n) throws OAuthTokenErrorResponse, IOException {
		OAuthPrincipal ret = null;
		if (i18n.getLocale() != null) {
			ThreadLocalManager.bindLoginLocale(i18n.getLocale());
		}
		try {
			final DomainManager domainManager = configurationService.getDomainManager(domain);
			final DomainConfig domainConfig = domainManager.getDomainConfig();
			URI userLocation = domainConfig.getUserLocation();
			// For example, a "bearer" token for a domain with a user location skips validation and
			// goes straight to the user-info request below.
			if (userLocation == null || "jwt".equals(response.getTokenType())) {
				JWToken token = tokenValidator.validateToken(domainManager, response, i18n);
				if (token != null) {
					// Tokens whose appid claim maps to a configured application user get that
					// user's htpasswd groups and claims merged into their claim set; an enrichment
					// failure rejects the login.
					Map<String, String> appUsers = domainConfig.getAppUsers();
					if (appUsers != null) {
						String appid = (String) token.getClaimSet().getAdditionalClaim("appid");
						if (appid != null) {
							String user = appUsers.get(appid);
							if (user != null) {
								log.info("Enhancing token for appid [{}] with JAAS user [{}]", appid, user);
								try {
									fetchJaasInfo(domain, user, token.getClaimSet().getAdditionalClaims());
									log.info("Enhanced appid claim set is [{}]", token.getClaimSet());
								} catch (LoginException e) {
									log.error("Error enhancing token for appid [" + appid + "] with JAAS user [" + user + "]", e);
									throw new OAuthTokenErrorResponse("openid-configuration-invalid", i18n);
								}
							}
						}
					}
					ret = new OAuthPrincipal(domain, token, response.getAccessToken(), domainConfig.getGroupRoleResource());
				} else {
					if (response.getAccessToken() != null) {
						try {
							// Replaces the null user location with the discovered
							// userinfo_endpoint, so the block below fetches user attributes with
							// the access token.
							userLocation = domainManager.getOpenIdLocation("userinfo_endpoint");
						} catch (URISyntaxException e) {
							log.error("OpenID configuration of domain [" + domainConfig.getDomain()
									+ "] contains and invalid user location", e);
							throw new OAuthTokenErrorResponse("openid-configuration-invalid", i18n);
						} catch (IllegalStateException e) {
							log.error("OpenID configuration of domain [" + domainConfig.getDomain()
									+ "] not loaded while requesting user location", e);
							throw new OAuthTokenErrorResponse("openid-configuration-not-loaded", i18n);
						}
					} else {
						log.error("JWT Bearer Token for [" + domainConfig.getDomain() + "] was empty and no access token given.");
						throw new OAuthTokenErrorResponse("openid-token-validation-failed", i18n);
					}
				}
			}
			// Reached with a null principal either from the user-info path or after failed JWT
			// validation with an access token.
			if (ret == null) {
				if (userLocation == null) {
					log.error("No ID token given and OpenID configuration of domain [" + domainConfig.getDomain()
							+ "] contains no user location");
					throw new OAuthTokenErrorResponse("openid-configuration-invalid", i18n);
				}
				Map<String, Object> attributes = oauthHttpClient.loadStringMap(userLocation, response.getAccessToken());
				ret = new OAuthPrincipal(domain, attributes, response.getAccessToken(), domainConfig.getGroupRoleResource());
			}
		} finally {
			if (i18n.getLocale() != null) {
				ThreadLocalManager.unbindLoginLocale();
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("Parsed OAuth principal as [{}]", ret);
		}
		return ret;
	}

	/**
	 * Creates the session with the delegate-domain flag set only when the login domain equals
	 * delegateDomain, logs the login and returns the parsed principal. Parsing errors propagate
	 * before any session is created.
	 */
	public OAuthPrincipal tryLogin(HttpServletRequest req, HttpServletResponse resp, String domain,
			OAuthTokenResponse response, Messages i18n) throws IOException, OAuthTokenErrorResponse {
		OAuthPrincipal principal = parsePrincipal(domain, response, i18n);
		TimeZone tz = null;
		LoginInfo loginInfo = loginInfoCache.createLoginInfo(principal, response, i18n.getLocale(), null,
			sessionTimeout * 60000L, domain.equals(delegateDomain));
		log.info("Successful login of user [{}] with groups [{}] locale [{}] and timezone [{}].",
			principal.getName(),
			principal.getGroups(),
			i18n.getLocale(),
			tz == null ? null : tz.getID());
		// Produces e.g. "SID=abc; Path=/; SameSite=Strict; Secure; HttpOnly"; the SameSite value
		// is the policy's string form, and setHeader replaces any Set-Cookie header already set on
		// the response.
		StringBuffer cookie = new StringBuffer();
		cookie.append(sessionCookie);
		cookie.append("=");
		cookie.append(loginInfo.getSessionId());
		cookie.append("; Path=/; ");
		if (sameSitePolicy != null) {
			cookie.append("SameSite=");
			cookie.append(sameSitePolicy);
			cookie.append("; ");
		}
		if (secureCookie) {
			cookie.append("Secure; ");
		}
		cookie.append("HttpOnly");
		resp.setHeader("Set-Cookie", cookie.toString());
		return principal;
	}

	public LoginInfoCache getLoginInfoCache() {
		return loginInfoCache;
	}

	public void setLoginInfoCache(LoginInfoCache loginInfoCache) {
		this.loginInfoCache = loginInfoCache;
	}

	public OAuthHttpClient getOauthHttpClient() {
		return oauthHttpClient;
	}

	public void setOauthHttpClient(OAuthHttpClient oauthHttpClient) {
		this.oauthHttpClient = oauthHttpClient;
	}

	/**
	 * Session lifetime in minutes, applied both at creation and on each successful check.
	 */
	public void setSessionTimeout(int sessionTimeout) {
		this.sessionTimeout = sessionTimeout;
	}

	public int getSessionTimeout() {
		return sessionTimeout;
	}

	public void setSessionCookie(String sessionCookie) {
		this.sessionCookie = sessionCookie;
	}

	public void setSecureCookie(boolean secureCookie) {
		this.secureCookie = secureCookie;
	}

	public void setSameSitePolicy(SameSitePolicy ssp) {
		this.sameSitePolicy = ssp;
	}

	public String getDelegateDomain() {
		return delegateDomain;
	}

	public void setDelegateDomain(String delegateDomain) {
		this.delegateDomain = delegateDomain;
	}

	/**
	 * JWT makes Bearer tokens validate locally; any other value sends them through the user-info
	 * path.
	 */
	public void setDelegateTokenType(TokenType delegateTokenType) {
		this.delegateTokenType = delegateTokenType;
	}

	/**
	 * Registry name of the fallback HttpLoginService; blank or this mechanism's own name disables
	 * fallback.
	 */
	public void setAlternativeMechanism(String alternativeMechanism) {
		this.alternativeMechanism = alternativeMechanism;
	}

	public void setConfigurationService(ConfigurationService configurationService) {
		this.configurationService = configurationService;
	}

	public void setTokenValidator(TokenValidator tokenValidator) {
		this.tokenValidator = tokenValidator;
	}
}
