/*
 * Wires the OAuth login mechanism into the service framework. start creates one shared set of
 * objects: the HTTP client, token generator, login-info and auth-state caches, token validator,
 * configuration service and garbage collector. It then listens for configuration under
 * LOGIN_MECHANISM. Each configuration event removes the component's services, applies the new
 * settings and registers a fresh login service plus start, auth, login and resource servlets that
 * reuse those shared objects. stop holds the same monitor, unbinds the collector, closes listeners
 * and removes services.
 */
package org.evdevia.login.oauth;

import org.evdevia.login.adapter.http.TokenGenerator;
import jakarta.servlet.Servlet;

import java.util.regex.Pattern;

import org.evdevia.login.adapter.http.SameSitePolicy;
import org.evdevia.login.oauth.impl.JWTokenValidator;
import org.evdevia.login.oauth.impl.OAuthHttpClientImpl;
import org.evdevia.svc.api.Component;
import org.evdevia.svc.api.ComponentManager;
import org.evdevia.svc.api.ComponentSupport;
import org.evdevia.svc.api.ConfigurationEngine;
import org.evdevia.svc.api.CoreService;
import org.evdevia.svc.api.ServiceContext;
import org.evdevia.svc.api.ServiceRegistry;
import org.evdevia.util.http.AdditionalHeader;
import org.evdevia.util.http.ResourceServlet;
import org.evdevia.util.http.sec.HttpLoginService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OAuthLoginComponent extends ComponentSupport implements Component {
    private static final Logger log = LoggerFactory.getLogger(OAuthLoginComponent.class);

    public static final String LOGIN_MECHANISM = "org.evdevia.login.oauth";

    private static final int DEFAULT_SESSION_TIMEOUT = 180;
    private static final String DEFAULT_SESSION_COOKIE = "OAUTH_SESSION_ID";
    private static final boolean DEFAULT_SECURE_COOKIE = false;
    private static final SameSitePolicy DEFAULT_SAME_SITE_POLICY = SameSitePolicy.Strict;
    private static final TokenType DEFAULT_DELEGATE_TOKEN_TYPE = TokenType.OPAQUE;

    /**
     * Kept in a field because stop must unbind it; every other shared object lives only in start
     * and the listener closure.
     */
    private GarbageCollector gc;

    @Override
    public void start(ServiceContext context) throws Exception {
        var cs = context.getService(CoreService.class).get();
        var serviceRegistry = context.getService(ServiceRegistry.class).get();
        var ce = context.getService(ConfigurationEngine.class).get();
        var componentManager = context.getService(ComponentManager.class).get();

        var httpClient = new OAuthHttpClientImpl();
        // One generator is handed to both caches, so login-info and auth-state tokens come from
        // the same source.
        var tokenGenerator = new TokenGenerator();
        var lic = new LoginInfoCache();
        lic.setTokenGenerator(tokenGenerator);
        var asc = new AuthStateCache();
        asc.setTokenGenerator(tokenGenerator);

        // Given both caches so it can work on them once an executor is bound in the listener.
        this.gc = new GarbageCollector();
        gc.setAuthStateCache(asc);
        gc.setLoginInfoCache(lic);

        TokenValidator tokenValidator = new JWTokenValidator();

        // Built once, outside the listener, so every configuration event reconfigures the same
        // instance that the servlets and login service hold.
        ConfigurationService configurationService = new ConfigurationService(serviceRegistry);
        configurationService.setOauthHttpClient(httpClient);
        configurationService.setTokenValidator(tokenValidator);

        // The listener is registered through addListener so that stop can close it with
        // closeAllListeners.
        addListener(ce.listen(LOGIN_MECHANISM, config -> {
            // Locks the same monitor as the synchronized stop, so a configuration event and a
            // shutdown cannot run interleaved.
            synchronized (this) {
                // Runs first so the services registered below replace, rather than sit beside,
                // those from the previous configuration.
                removeAllServices(serviceRegistry);
                configurationService.accept(config);
                // Bound after the configuration is accepted and again on every event, using the
                // core service's scheduled executor.
                gc.executorServiceBound(cs.getScheduledExecutorService());

                int sessionTimeout = config.getInt("sessionTimeout", DEFAULT_SESSION_TIMEOUT);
                String sessionCookie = config.getString("sessionCookie", DEFAULT_SESSION_COOKIE);
                boolean secureCookie = config.getBoolean("secureCookie", DEFAULT_SECURE_COOKIE);
                SameSitePolicy sameSitePolicy = config.getEnum(SameSitePolicy.class, "sameSitePolicy",
                        DEFAULT_SAME_SITE_POLICY);
                // Read without a default, unlike the cookie and timeout settings above.
                String delegateDomain = config.getString("delegateDomain");
                TokenType delegateTokenType = config.getEnum(TokenType.class, "delegateTokenType",
                        DEFAULT_DELEGATE_TOKEN_TYPE);
                String alternativeMechanism = config.getString("alternativeMechanism");
                String alternativeLabel = config.getString("alternativeLabel");
                String alternativeIconLocation = config.getString("alternativeIconLocation");

                // A new login service is built per event, but it is given the same caches, client
                // and validator as before, so cached logins are not lost by reconfiguration.
                OAuthHttpLoginService loginService = new OAuthHttpLoginService(serviceRegistry);
                loginService.setAlternativeMechanism(alternativeMechanism);
                loginService.setConfigurationService(configurationService);
                loginService.setDelegateDomain(delegateDomain);
                loginService.setDelegateTokenType(delegateTokenType);
                loginService.setLoginInfoCache(lic);
                loginService.setOauthHttpClient(httpClient);
                loginService.setSameSitePolicy(sameSitePolicy);
                loginService.setSecureCookie(secureCookie);
                loginService.setSessionCookie(sessionCookie);
                loginService.setSessionTimeout(sessionTimeout);
                loginService.setTokenValidator(tokenValidator);
                // Registered under the mechanism name as an HttpLoginService, while the servlets
                // below are registered under URL paths as Servlet.
                addService(serviceRegistry, LOGIN_MECHANISM, HttpLoginService.class, loginService);

                OAuthStartServlet startServlet = new OAuthStartServlet();
                startServlet.setAuthStateCache(asc);
                startServlet.setConfigurationService(configurationService);
                startServlet.setOauthHttpClient(httpClient);
                // The start, auth and login servlets all get the auth-state cache and this event's
                // login service.
                startServlet.setOauthHttpLoginService(loginService);
                addService(serviceRegistry, "/oauth-login/start", Servlet.class, startServlet);

                OAuthAuthServlet authServlet = new OAuthAuthServlet();
                authServlet.setAuthStateCache(asc);
                authServlet.setConfigurationService(configurationService);
                authServlet.setOauthHttpClient(httpClient);
                authServlet.setOauthHttpLoginService(loginService);
                addService(serviceRegistry, "/oauth-login/auth", Servlet.class, authServlet);

                final OAuthLoginServlet loginServlet = new OAuthLoginServlet();
                loginServlet.setAlternativeIconLocation(alternativeIconLocation);
                loginServlet.setAlternativeLabel(alternativeLabel);
                loginServlet.setAuthStateCache(asc);
                loginServlet.setConfigurationService(configurationService);
                loginServlet.setOauthHttpClient(httpClient);
                loginServlet.setOauthHttpLoginService(loginService);
                addService(serviceRegistry, "/oauth-login/login", Servlet.class, loginServlet);

                final var resourceServlet = new ResourceServlet();
                // Cache lifetime of 60 × 60 = 3600 seconds, one hour.
                resourceServlet.setMaxAgeSeconds(60 * 60);
                // X-Frame-Options SAMEORIGIN is paired with a text/html pattern.
                resourceServlet.addAdditionalHeader(
                        new AdditionalHeader("X-Frame-Options", "SAMEORIGIN", null, Pattern.compile("text/html")));
                // Resources are looked up in the module that contains OAuthLoginServlet, under the
                // path set on the next line.
                resourceServlet.setResourceModule(OAuthLoginServlet.class.getModule());
                resourceServlet.setResourcePath("/META-INF/webapp/oauth-login");
                resourceServlet.addExcludeMimeType("image/png");
                resourceServlet.addExcludeMimeType("image/gif");
                resourceServlet.addExcludeMimeType("image/jpeg");
                resourceServlet.addExcludeMimeType("image/tiff");
                // Wildcard path covering the same /oauth-login prefix as the three specific
                // servlet paths above.
                addService(serviceRegistry, "/oauth-login/*", Servlet.class, resourceServlet);
            }
        }));

        // Called once, after the listener is in place.
        componentManager.commit();
    }

    @Override
    public synchronized void stop(ServiceContext context) throws Exception {
        // The null check lets stop run when start never assigned the collector, and clearing the
        // field makes a second stop skip the unbind.
        if (gc != null) {
            gc.executorServiceUnbound();
            gc = null;
        }

        // Failures while closing are logged as warnings rather than thrown, so the service removal
        // below still runs.
        closeAllListeners((c, e) -> log.warn("Error closing OAuth listener [{}]", c, e));

        var serviceRegistry = context.getService(ServiceRegistry.class).get();
        removeAllServices(serviceRegistry);
    }

}
