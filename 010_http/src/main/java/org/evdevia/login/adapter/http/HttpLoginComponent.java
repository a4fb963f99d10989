/*
 * Builds the HTTP login objects when the component starts and tears them down when it stops. start
 * creates one TokenGenerator shared by the page token service and the login info cache, and
 * registers the page token service under "http-login". It also hands both objects to a listener on
 * the CONFIG_PID configuration and binds a garbage collector for them to the core scheduled
 * executor. stop removes the registered services and listeners, then unbinds the collector and
 * stops the listener.
 */
package org.evdevia.login.adapter.http;

import org.evdevia.svc.api.Component;
import org.evdevia.svc.api.ComponentManager;
import org.evdevia.svc.api.ComponentSupport;
import org.evdevia.svc.api.ConfigurationEngine;
import org.evdevia.svc.api.CoreService;
import org.evdevia.svc.api.ServiceContext;
import org.evdevia.svc.api.ServiceRegistry;
import org.evdevia.util.http.sec.PageTokenService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpLoginComponent extends ComponentSupport implements Component {
	private final static Logger log = LoggerFactory.getLogger(HttpLoginComponent.class);

	public static final String CONFIG_PID = "org.evdevia.login.adapter.http";

	private GarbageCollector garbageCollector;
	private LoginServiceListener loginServiceListener;

	@Override
	public synchronized void start(final ServiceContext context) throws Exception {
		final CoreService coreService = context.getService(CoreService.class).get();
		
		final ServiceRegistry serviceRegistry = context.getService(ServiceRegistry.class).get();
	
		final ConfigurationEngine configurationEngine = context.getService(ConfigurationEngine.class).get();
		final ComponentManager componentManager = context.getService(ComponentManager.class).get();
		
		TokenGenerator tokenGenerator = new TokenGenerator();
		
		PageTokenServiceImpl pageTokenService = new PageTokenServiceImpl();
		pageTokenService.setTokenGenerator(tokenGenerator);
		
		addService(serviceRegistry, "http-login", PageTokenService.class, pageTokenService);
		
		LoginInfoCache loginInfoCache = new LoginInfoCache();
		loginInfoCache.setTokenGenerator(tokenGenerator);
		
		loginServiceListener = new LoginServiceListener(serviceRegistry, componentManager);
		loginServiceListener.setLoginInfoCache(loginInfoCache);
		loginServiceListener.setPageTokenService(pageTokenService);
		// Kept through addListener so that closeAllListeners in stop closes it.
		addListener(configurationEngine.listen(CONFIG_PID, loginServiceListener));
		
		garbageCollector = new GarbageCollector();
		garbageCollector.setPageTokenService(pageTokenService);
		garbageCollector.setLoginInfoCache(loginInfoCache);
		// stop unbinds the collector from the same executor obtained from CoreService.
		garbageCollector.executorServiceBound(coreService.getScheduledExecutorService());
	}

	
	@Override
	public synchronized void stop(final ServiceContext context) throws Exception {
		final CoreService coreService = context.getService(CoreService.class).get();
		final ServiceRegistry serviceRegistry = context.getService(ServiceRegistry.class).get();
		
		
		// Services and listeners are removed before the collector and listener are shut down; a
		// failure closing a listener is logged as a warning.
		removeAllServices(serviceRegistry);
		closeAllListeners((c, e) -> log.warn("Error closing [{}]", c, e));
		// The null checks let stop run after a start that failed early, or run twice; clearing the
		// fields makes a later start build fresh objects.
		if (garbageCollector != null) {
			garbageCollector.executorServiceUnbound(coreService.getScheduledExecutorService());
			garbageCollector = null;
		}
		if (loginServiceListener != null) {
			loginServiceListener.stop();
			loginServiceListener = null;
		}
	}
}
