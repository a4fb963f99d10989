package org.evdevia.login.adapter.http;

import java.security.Principal;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.evdevia.util.http.sec.HttpLoginService;
import org.evdevia.util.sec.DomainGroup;
import org.evdevia.util.sec.DomainPasswordLoginService;
import org.evdevia.util.sec.DomainPrincipal;
import org.evdevia.util.sec.MFAPrincipal;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The HTTP login of one mechanism, over its DomainPasswordLoginService. A password login of a user
 * with token ids (an MFAPrincipal) first waits for a token OTP, or for an OTP sent by SMS or mail;
 * every other login is complete at once. The session cookie names the LoginInfo that holds the
 * state of each mechanism.
 */
public class DomainHttpLoginService implements HttpLoginService {
	private static final Logger log = LoggerFactory.getLogger(DomainHttpLoginService.class);

	private LoginInfoCache loginInfoCache;
	private MFAService mfaService;
	private String loginMechanism;
	private DomainPasswordLoginService domainPasswordLoginService;
	private long failureTimeout;
	private int sessionTimeout;
	private boolean doTimeZoneDetection;
	private boolean doGroupsCheck;
	private boolean logoutAllMechanisms;
	private boolean secureCookie;
	private SameSitePolicy sameSitePolicy;
	private String sessionCookie;
	private int ephemeralOtpSeconds;

	/** The first value of the session cookie, or null. */
	private String parseCookie(HttpServletRequest req) {
		String cookieHeader = req.getHeader("Cookie");
		if (cookieHeader == null)
			return null;
		for (String s : cookieHeader.split(" *; *")) {
			String[] kv = s.split(" *= *", 2);
			if (kv.length == 2 && kv[0].equals(sessionCookie))
				return kv[1];
		}
		return null;
	}

	private LoginInfo getLoginInfo(HttpServletRequest req) {
		String sessionId = parseCookie(req);
		return sessionId == null ? null : loginInfoCache.getLoginInfo(sessionId);
	}

	/** The state of this mechanism's login in the request's session; renews the session's expiry. */
	public MFAState checkMFALogin(HttpServletRequest req) {
		LoginInfo loginInfo = getLoginInfo(req);
		if (loginInfo == null)
			return null;
		MFAState state = loginInfo.getMFAState(loginMechanism);
		if (state != null)
			loginInfo.touch(sessionTimeout * 60000L);
		return state;
	}

	/**
	 * Checks user and password; a refused login (null or SecurityException from the password
	 * service) gives null. With doGroupsCheck, a user whose groups cannot be read is refused too.
	 */
	public MFAState tryLogin(HttpServletRequest req, HttpServletResponse resp, String domain, String user, String password,
			Locale locale, TimeZone timeZone) {
		DomainPrincipal principal;
		try {
			principal = domainPasswordLoginService.tryLogin(domain, user, password);
		} catch (SecurityException e) {
			log.info("Login of user [{}] to domain [{}] refused: {}", user, domain, e.getMessage());
			principal = null;
		}
		if (principal == null)
			return null;
		List<DomainGroup> groups = domainPasswordLoginService.getGroups(domain, user);
		if (doGroupsCheck && groups == null) {
			log.warn("Groups of user [{}] in domain [{}] are unavailable, login refused.", user, domain);
			return null;
		}
		String[] tokenIds = principal instanceof MFAPrincipal ? ((MFAPrincipal) principal).getTokenIds() : null;
		boolean needsToken = tokenIds != null && tokenIds.length > 0;
		MFAState state = new MFAState(principal, groups, needsToken ? MFAState.State.TOKEN_PENDING : MFAState.State.AUTHENTICATED);
		LoginInfo loginInfo = loginInfoCache.createLoginInfo(parseCookie(req), loginMechanism, state, locale, timeZone,
				sessionTimeout * 60000L, "true".equals(req.getParameter("oauth")));
		log.info("Login of user [{}] in domain [{}] through mechanism [{}]: {}.", user, domain, loginMechanism, state.getState());
		StringBuilder cookie = new StringBuilder();
		cookie.append(sessionCookie).append('=').append(loginInfo.getSessionId()).append("; Path=/; ");
		if (sameSitePolicy != null)
			cookie.append("SameSite=").append(sameSitePolicy).append("; ");
		if (secureCookie)
			cookie.append("Secure; ");
		cookie.append("HttpOnly");
		resp.setHeader("Set-Cookie", cookie.toString());
		return state;
	}

	/** A pending token login asks for an OTP by SMS or mail instead; the state tells what came of it. */
	public MFAState generateSmsToken(HttpServletRequest req, Locale locale) {
		MFAState state = checkMFALogin(req);
		if (state == null || state.getState() != MFAState.State.TOKEN_PENDING)
			return state;
		String otp = mfaService.generateEphemeralOtp(locale, req.getServerName(), state.getPrincipal(), (MFAPrincipal) state.getPrincipal());
		if (otp != null)
			state.setEphemeralOtp(otp, System.currentTimeMillis() + ephemeralOtpSeconds * 1000L);
		return state;
	}

	/** Completes a pending token login; a wrong OTP ends it and gives null. */
	public MFAState checkTokenOtp(HttpServletRequest req, HttpServletResponse resp, String otp, Locale locale) {
		MFAState state = checkMFALogin(req);
		if (state != null && state.getState() == MFAState.State.TOKEN_PENDING
				&& mfaService.checkTokenOtp(otp, ((MFAPrincipal) state.getPrincipal()).getTokenIds())) {
			state.setAuthenticated();
			return state;
		}
		logout(req);
		return null;
	}

	/** Completes a login waiting for an OTP sent by SMS or mail; a wrong or late OTP ends it and gives null. */
	public MFAState checkEphemeralOtp(HttpServletRequest req, HttpServletResponse resp, String otp, Locale locale) {
		MFAState state = checkMFALogin(req);
		if (state != null && state.checkEphemeralOtp(otp)) {
			state.setAuthenticated();
			return state;
		}
		logout(req);
		return null;
	}

	public boolean mayReceiveEphemeralOtp(MFAState state) {
		return mfaService.mayReceiveEphemeralOtp(state.getPrincipal(), (MFAPrincipal) state.getPrincipal());
	}

	/** Logs out and tells whether the session came from the OAuth login. */
	public boolean logoutCheckForOAuth(HttpServletRequest req) {
		LoginInfo loginInfo = getLoginInfo(req);
		logout(req);
		return loginInfo != null && loginInfo.isFromOAuth();
	}

	@Override
	public String getLoginUrl() {
		return "/http-login/" + loginMechanism + "/login";
	}

	/** The user of a complete login through this mechanism, or null. */
	@Override
	public Principal checkLogin(HttpServletRequest req) {
		MFAState state = checkMFALogin(req);
		return state != null && state.getState() == MFAState.State.AUTHENTICATED ? state.getPrincipal() : null;
	}

	@Override
	public List<? extends Principal> checkLoginGroups(HttpServletRequest req) {
		MFAState state = checkMFALogin(req);
		return state != null && state.getState() == MFAState.State.AUTHENTICATED ? LegacyGroupAdapter.wrapGroups(state.getGroups()) : null;
	}

	@Override
	public Locale getLocale(HttpServletRequest req) {
		LoginInfo loginInfo = getLoginInfo(req);
		return loginInfo == null || loginInfo.getLocale() == null ? req.getLocale() : loginInfo.getLocale();
	}

	@Override
	public TimeZone getTimeZone(HttpServletRequest req) {
		LoginInfo loginInfo = getLoginInfo(req);
		return loginInfo == null || loginInfo.getTimeZone() == null ? TimeZone.getDefault() : loginInfo.getTimeZone();
	}

	/** The login page is open to all; every other context needs a complete login. */
	@Override
	public boolean checkPermission(HttpServletRequest req, String context) {
		return getLoginUrl().equals(context) || checkLogin(req) != null;
	}

	/** Ends this mechanism's login, and the whole session when logoutAllMechanisms or none is left. */
	@Override
	public void logout(HttpServletRequest req) {
		String sessionId = parseCookie(req);
		LoginInfo loginInfo = sessionId == null ? null : loginInfoCache.getLoginInfo(sessionId);
		if (loginInfo == null)
			return;
		log.info("Logout of [{}] from mechanism [{}].", loginInfo.getPrincipalsInfo(), loginMechanism);
		if (loginInfo.removeMFAState(loginMechanism) || logoutAllMechanisms)
			loginInfoCache.removeLoginInfo(sessionId);
	}

	public String getDefaultDomain() {
		return domainPasswordLoginService.getDefaultDomain();
	}

	public boolean isDoTimeZoneDetection() {
		return doTimeZoneDetection;
	}

	public long getFailureTimeout() {
		return failureTimeout;
	}

	public void setLoginInfoCache(LoginInfoCache loginInfoCache) {
		this.loginInfoCache = loginInfoCache;
	}

	public void setMfaService(MFAService mfaService) {
		this.mfaService = mfaService;
	}

	public void setLoginMechanism(String loginMechanism) {
		this.loginMechanism = loginMechanism;
	}

	public void setDomainPasswordLoginService(DomainPasswordLoginService domainPasswordLoginService) {
		this.domainPasswordLoginService = domainPasswordLoginService;
	}

	public void setFailureTimeout(long failureTimeout) {
		this.failureTimeout = failureTimeout;
	}

	public void setSessionTimeout(int sessionTimeout) {
		this.sessionTimeout = sessionTimeout;
	}

	public void setDoTimeZoneDetection(boolean doTimeZoneDetection) {
		this.doTimeZoneDetection = doTimeZoneDetection;
	}

	public void setDoGroupsCheck(boolean doGroupsCheck) {
		this.doGroupsCheck = doGroupsCheck;
	}

	public void setLogoutAllMechanisms(boolean logoutAllMechanisms) {
		this.logoutAllMechanisms = logoutAllMechanisms;
	}

	public void setSecureCookie(boolean secureCookie) {
		this.secureCookie = secureCookie;
	}

	public void setSameSitePolicy(SameSitePolicy sameSitePolicy) {
		this.sameSitePolicy = sameSitePolicy;
	}

	public void setSessionCookie(String sessionCookie) {
		this.sessionCookie = sessionCookie;
	}

	public void setEphemeralOtpSeconds(int ephemeralOtpSeconds) {
		this.ephemeralOtpSeconds = ephemeralOtpSeconds;
	}
}
