/*
 * Turns configuration into HTTP login endpoints. accept first runs stop to drop the previous
 * configuration's listeners, then reads the settings and builds a new MFA service wired to mail,
 * SMS and token-checker services. It then listens for every DomainPasswordLoginService and
 * registers a static resource servlet. For each password service that binds, serviceBound wraps it
 * in a DomainHttpLoginService built from the current settings, registers it under its mechanism
 * key, and adds a login servlet for that mechanism. serviceUnbound reverses both. The synchronized
 * methods share the settings fields and the registrations map. setPageTokenService must be called
 * before accept, which uses it right away.
 */
package org.evdevia.login.adapter.http;

import jakarta.servlet.Servlet;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.evdevia.fancymail.server.api.FancyMailServerSMSService;
import org.evdevia.fancymail.server.api.FancyMailServerService;
import org.evdevia.svc.api.ComponentManager;
import org.evdevia.svc.api.ComponentSupport;
import org.evdevia.svc.api.ConfigWrapper;
import org.evdevia.svc.api.ServiceProperties;
import org.evdevia.svc.api.ServiceProperty;
import org.evdevia.svc.api.ServiceRegistry;
import org.evdevia.util.http.AdditionalHeader;
import org.evdevia.util.http.ResourceServlet;
import org.evdevia.util.http.sec.HttpLoginService;
import org.evdevia.util.sec.DomainPasswordLoginService;
import org.evdevia.util.sec.TokenOtpChecker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginServiceListener extends ComponentSupport implements Consumer<ConfigWrapper> {
    private static final Logger log = LoggerFactory.getLogger(LoginServiceListener.class); 
    
    public static final int         DEFAULT_MAX_AGE_SECONDS = 3600;
    public static final int         DEFAULT_FAILURE_TIMEOUT = 500;
    public static final int         DEFAULT_SESSION_TIMEOUT = 180;
    public static final int         DEFAULT_MAX_PAGE_TOKENS = 5000;
    public static final String      DEFAULT_SESSION_COOKIE  = "LOGIN_SESSION_ID";
    public static final boolean     DEFAULT_SECURE_COOKIE   = true;
    public static final SameSitePolicy  DEFAULT_SAME_SITE_POLICY   = SameSitePolicy.Strict;
    public static final boolean     DEFAULT_DO_TIMEZONE_CHECK   = false;
    public static final int         DEFAULT_EPHEMERAL_OTP_SECONDS = 300;
    public static final boolean     DEFAULT_DO_GROUPS_CHECK     = false;
    public static final boolean     DEFAULT_LOGOUT_ALL_MECHANISMS   = false;
    
    /**
     * Per-mechanism record of the HTTP login service, its i18n prefix and the alias of its login
     * servlet. The alias is null while no servlet is registered.
     */
    private static final class ServiceInfo {
        private final DomainHttpLoginService domainHttpLoginService;
        private final String i18nPrefix;
        private String servletAlias;
        
        /**
         * The prefix comes from the "login.i18n.prefix" entry of the ServiceProperties annotation
         * on the password service class. The first matching entry wins, and the prefix stays null
         * when there is no annotation or no such key.
         */
        public ServiceInfo(DomainHttpLoginService domainHttpLoginService, ServiceProperties props) {
            this.domainHttpLoginService = domainHttpLoginService;
            String i18nPfx = null;
            if (props != null) {
                for (ServiceProperty prop: props.value()) {
                    if ("login.i18n.prefix".equals(prop.key())) {
                        i18nPfx = prop.value();
                        break;
                    }
                }
            }
            this.i18nPrefix = i18nPfx;
        }

        public DomainHttpLoginService getDomainHttpLoginService() {
            return domainHttpLoginService;
        }
        
        public String getI18nPrefix() {
            return i18nPrefix;
        }

        public String getServletAlias() {
            return servletAlias;
        }

        public void setServletAlias(String servletAlias) {
            this.servletAlias = servletAlias;
        }
    }

    private static final String makeServletAlias(final String mechanism) {
        return "/http-login/" + mechanism + "/login";
    }
    
    /**
     * The null check makes repeated calls harmless, and clearing the alias marks the servlet as
     * gone.
     */
    private final void deregisterLoginServlet(final ServiceInfo serviceInfo) {
        if (serviceInfo.getServletAlias() != null) {
            log.info("Deregistering login servlet [{}]", serviceInfo.getServletAlias());
            serviceRegistry.removeService(serviceInfo.getServletAlias(), Servlet.class);
            serviceInfo.setServletAlias(null);
        }
    }

    /**
     * The servlet shares the one page token service across all mechanisms. The alias is stored on
     * the ServiceInfo so that deregisterLoginServlet can remove exactly this registration later.
     */
    private final void registerLoginServlet(final String mechanism, final ServiceInfo serviceInfo) {
        final DomainLoginServlet loginServlet = new DomainLoginServlet();
        loginServlet.setLoginService(serviceInfo.getDomainHttpLoginService());
        loginServlet.setPageTokenService(pageTokenService);
        loginServlet.setI18nPrefix(serviceInfo.getI18nPrefix());
        final String alias = makeServletAlias(mechanism);
        log.info("Registering login servlet [{}]", alias);
        serviceInfo.setServletAlias(alias);
        serviceRegistry.addService(alias, Servlet.class, loginServlet);
    }
    
    private final ServiceRegistry serviceRegistry;
    private final ComponentManager componentManager;
    private LoginInfoCache loginInfoCache;
    private PageTokenServiceImpl pageTokenService;
    private MFAService mfaService;
    
    private int sessionTimeout = DEFAULT_SESSION_TIMEOUT;
    private long failureTimeout;
    private String sessionCookie;
    private boolean secureCookie;
    private SameSitePolicy sameSitePolicy;
    private boolean doTimeZoneDetection;
    private boolean doGroupsCheck;
    /**
     * Holds true only until the first accept, which replaces it with the configured value or
     * DEFAULT_LOGOUT_ALL_MECHANISMS (false).
     */
    private boolean logoutAllMechanisms = true;
    private int ephemeralOtpSeconds;
    
    /**
     * Maps a mechanism to its registration. It is created lazily on the first bind and reset to
     * null when the last mechanism unbinds.
     */
    private Map<String, ServiceInfo> registrations;

    public LoginServiceListener(ServiceRegistry serviceRegistry, ComponentManager componentManager) {
        this.serviceRegistry = serviceRegistry;
        this.componentManager = componentManager;
    }
    
    /**
     * Copies the settings and the MFA service as they stand at bind time, so a service bound under
     * one configuration keeps those values in its DomainHttpLoginService. A second bind for the
     * same mechanism replaces the map entry.
     */
    public synchronized void serviceBound(String mechanism, DomainPasswordLoginService domainPasswordLoginService) {
        final DomainHttpLoginService loginService = new DomainHttpLoginService();
        loginService.setLoginInfoCache(loginInfoCache);
        loginService.setMfaService(mfaService);
        loginService.setLoginMechanism(mechanism);
        loginService.setDomainPasswordLoginService(domainPasswordLoginService);
        loginService.setFailureTimeout(failureTimeout);
        loginService.setSessionTimeout(sessionTimeout);
        loginService.setDoTimeZoneDetection(doTimeZoneDetection);
        loginService.setDoGroupsCheck(doGroupsCheck);
        loginService.setLogoutAllMechanisms(logoutAllMechanisms);
        loginService.setSecureCookie(secureCookie);
        loginService.setSameSitePolicy(sameSitePolicy);
        loginService.setSessionCookie(sessionCookie);
        loginService.setEphemeralOtpSeconds(ephemeralOtpSeconds);
        log.info("Registering HttpLoginService for mechanism [{}]", mechanism);
        serviceRegistry.addService(mechanism, HttpLoginService.class, loginService);
        final ServiceInfo info = new ServiceInfo(loginService, domainPasswordLoginService.getClass().getAnnotation(ServiceProperties.class));
        if (registrations == null)
            registrations = new HashMap<>();
        registrations.put(mechanism, info);
        registerLoginServlet(mechanism, info);
    }
    
    /**
     * The entry is looked up by mechanism alone, so the instance passed in is not compared. An
     * unbind with no entry is only logged.
     */
    public synchronized void serviceUnbound(String mechanism, DomainPasswordLoginService domainPasswordLoginService) {
        final ServiceInfo info = registrations == null ? null : registrations.remove(mechanism);
        if (info == null) {
            log.warn("DomainPasswordLoginService for mechanism [{}] became unavailable wihtout prior registration.", mechanism);
            return;
        }
        
        log.info("Unregistering HttpLoginService for mechanism [{}]", mechanism);
        serviceRegistry.removeService(mechanism, HttpLoginService.class);
        deregisterLoginServlet(info);
        if (registrations.isEmpty())
            registrations = null;
    }

    /**
     * Closes the listeners and removes the services that were added through the ComponentSupport
     * helpers, logging a close failure instead of throwing.
     */
    public void stop() {
        closeAllListeners((closeable, e) -> log.warn("Error closing http-login-adpater listener [{}]", closeable, e));
        removeAllServices(serviceRegistry);
    }
    
    /**
     * Runs on each configuration update and is synchronized with serviceBound and serviceUnbound,
     * so a bind cannot see half-updated settings.
     */
    @Override
    public synchronized void accept(ConfigWrapper config) {
        if (log.isDebugEnabled())
            log.debug("updated called: properties=[{}]", config);
        
        // Tearing down first keeps listeners from an earlier configuration from firing alongside
        // the ones added below.
        stop();

        pageTokenService.accept(config);
        sessionTimeout = config.getInt("sessionTimeout", DEFAULT_SESSION_TIMEOUT);
        failureTimeout = config.getInt("failureTimeout", DEFAULT_FAILURE_TIMEOUT);
        doTimeZoneDetection = config.getBoolean("doTimeZoneDetection", DEFAULT_DO_TIMEZONE_CHECK);
        doGroupsCheck = config.getBoolean("doGroupsCheck", DEFAULT_DO_GROUPS_CHECK);
        
        // The cookie name must start with an ASCII letter and continue with ASCII letters, digits
        // or underscores. "LOGIN_SESSION_ID" passes, "1abc" fails at the first character and
        // "my-cookie" fails at the '-'.
        sessionCookie = config.getString("sessionCookie", DEFAULT_SESSION_COOKIE);
        char c = sessionCookie.charAt(0);
        if (!(c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z'))
            throw new IllegalArgumentException("sessionCookie does not start with an ASCII letter.");
        for (int i = 1; i < sessionCookie.length(); i++) {
            c = sessionCookie.charAt(i);
            if (!((c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '_')))
                throw new IllegalArgumentException("sessionCookie contains chracters other than ASCII numbers, letters or underscores.");
        }
        secureCookie = config.getBoolean("secureCookie", DEFAULT_SECURE_COOKIE);
        this.sameSitePolicy = config.getEnum(SameSitePolicy.class, "sameSitePolicy", DEFAULT_SAME_SITE_POLICY);
        this.logoutAllMechanisms = config.getBoolean("logoutAllMechanisms", DEFAULT_LOGOUT_ALL_MECHANISMS);
        ephemeralOtpSeconds = config.getInt("ephemeralOtpSeconds", DEFAULT_EPHEMERAL_OTP_SECONDS);

        // Both senders may be null. MFAServiceImpl then does not activate the matching channel
        // when its service binds.
        final String mailSender = config.getString("mailSender");
        final String smsSender = config.getString("smsSender");
        log.info("setting up MFA Service with mail sender [{}] and SMS sender [{}]", mailSender, smsSender);
        // The sender addresses are set before the listeners are added, so the bound callbacks
        // already see them.
        final MFAServiceImpl mfai = new MFAServiceImpl();
        mfai.setMailSender(mailSender);
        mfai.setSmsSender(smsSender);
        addListener(serviceRegistry.listen("fancymail-server", FancyMailServerService.class, svc -> mfai.mailServiceBound(svc), svc -> mfai.mailServiceUnbound(svc)));
        addListener(serviceRegistry.listen("fancymail-server", FancyMailServerSMSService.class, svc -> mfai.smsServiceBound(svc), svc -> mfai.smsServiceUnbound(svc)));
        addListener(serviceRegistry.listen("yubikey", TokenOtpChecker.class, svc -> mfai.tokenOtpCheckerBound(svc), svc -> mfai.tokenOtpCheckerUnbound(svc)));
        // Assigned before the DomainPasswordLoginService listener below is added, so login
        // services bound through it get this new MFA service.
        mfaService = mfai;
        
        addListener(serviceRegistry.listenAll(DomainPasswordLoginService.class, (key, svc) -> serviceBound(key, svc), (key, svc) -> serviceUnbound(key, svc)));

        final ResourceServlet   resourceServlet = new ResourceServlet();
        resourceServlet.setMaxAgeSeconds(DEFAULT_MAX_AGE_SECONDS);
        resourceServlet.addAdditionalHeader(new AdditionalHeader("X-Frame-Options", "SAMEORIGIN", null, Pattern.compile("text/html")));
        resourceServlet.setResourceModule(LoginServiceListener.class.getModule());
        resourceServlet.setResourcePath("/META-INF/webapp/http-login");
        resourceServlet.addExcludeMimeType("image/png");
        resourceServlet.addExcludeMimeType("image/gif");
        resourceServlet.addExcludeMimeType("image/jpeg");
        resourceServlet.addExcludeMimeType("image/tiff");
        // Registered through the helper, unlike the per-mechanism servlets, so the next stop
        // removes it.
        addService(serviceRegistry, "/http-login/*", Servlet.class, resourceServlet);
        
        // Called last, after every listener and service of this configuration has been added.
        componentManager.commit();
    }

    public void setLoginInfoCache(LoginInfoCache loginInfoCache) {
        this.loginInfoCache = loginInfoCache;
    }

    public void setPageTokenService(PageTokenServiceImpl pageTokenService) {
        this.pageTokenService = pageTokenService;
    }
    
    /**
     * Any value set here is replaced by the MFA service that accept builds.
     */
    public void setMfaService(MFAService mfaService) {
        this.mfaService = mfaService;
    }
}
