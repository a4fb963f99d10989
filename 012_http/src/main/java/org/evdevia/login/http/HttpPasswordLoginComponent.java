/*
 * Creates one ConfigurationService, subscribes it to configuration updates under its CONFIG_PID,
 * and registers an HttpDomainPasswordLoginService that reads from it under LOGIN_MECHANISM, then
 * commits. Stop closes the subscription and unregisters the service.
 */
package org.evdevia.login.http;

import org.evdevia.svc.api.Component;
import org.evdevia.svc.api.ComponentManager;
import org.evdevia.svc.api.ComponentSupport;
import org.evdevia.svc.api.ConfigurationEngine;
import org.evdevia.svc.api.ServiceContext;
import org.evdevia.svc.api.ServiceRegistry;
import org.evdevia.util.sec.DomainPasswordLoginService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers an HttpDomainPasswordLoginService whose domains and controllers come from the
 * configuration under ConfigurationService.CONFIG_PID.
 */
public class HttpPasswordLoginComponent extends ComponentSupport implements Component {
	private static final Logger log = LoggerFactory.getLogger(HttpPasswordLoginComponent.class);

	/**
	 * Same string as ConfigurationService.CONFIG_PID.
	 */
	public static final String LOGIN_MECHANISM = "org.evdevia.login.http";

	@Override
	public void start(ServiceContext context) throws Exception {
		var serviceRegistry = context.getService(ServiceRegistry.class).get();
		var ce = context.getService(ConfigurationEngine.class).get();
		var componentManager = context.getService(ComponentManager.class).get();

		var configurationService = new ConfigurationService();
		// The service keeps this same object, so later updates reach it without re-registering.
		// Until an update arrives, the service sees no domains and 30-second timeouts.
		addListener(ce.listen(ConfigurationService.CONFIG_PID, configurationService));
		var svc = new HttpDomainPasswordLoginService();
		svc.setConfigurationService(configurationService);
		addService(serviceRegistry, LOGIN_MECHANISM, DomainPasswordLoginService.class, svc);

		componentManager.commit();
	}

	@Override
	public void stop(ServiceContext context) throws Exception {
		// Close failures are logged, not thrown, before the service is removed.
		closeAllListeners((c, e) -> log.warn("Error closing HTTP login listener [{}]", c, e));
		removeAllServices(context.getService(ServiceRegistry.class).get());
	}
}
