/*
 * Starts the broker by creating one ConfigurationService and feeding it both the
 * DomainPasswordLoginService registrations and the configuration under CONFIG_PID. It then
 * registers a BrokerDomainPasswordLoginService backed by that service and commits. Stop closes the
 * listeners and unregisters the service.
 */
package org.evdevia.login.broker;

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
 * Binds every registered DomainPasswordLoginService into the broker's ConfigurationService, and
 * registers the broker itself under LOGIN_MECHANISM, the key the ConfigurationService skips.
 */
public class BrokerLoginComponent extends ComponentSupport implements Component {
	private static final Logger log = LoggerFactory.getLogger(BrokerLoginComponent.class);

	public static final String CONFIG_PID = "org.evdevia.login.broker";
	/**
	 * Same string as CONFIG_PID: one names the configuration, the other the registered service.
	 */
	public static final String LOGIN_MECHANISM = "org.evdevia.login.broker";

	@Override
	public void start(ServiceContext context) throws Exception {
		var serviceRegistry = context.getService(ServiceRegistry.class).get();
		var ce = context.getService(ConfigurationEngine.class).get();
		var componentManager = context.getService(ComponentManager.class).get();

		var configurationService = new ConfigurationService();
		addListener(serviceRegistry.listenAll(DomainPasswordLoginService.class, configurationService::serviceBound,
				configurationService::serviceUnbound));
		addListener(ce.listen(CONFIG_PID, config -> {
			try {
				// A failing update is logged and not rethrown, so the exception never reaches the
				// configuration engine.
				configurationService.updated(config.toDictionary());
			} catch (Exception e) {
				log.error("Unable to configure the login broker", e);
			}
		}));
		addService(serviceRegistry, LOGIN_MECHANISM, DomainPasswordLoginService.class,
				new BrokerDomainPasswordLoginService(configurationService));

		componentManager.commit();
	}

	@Override
	public void stop(ServiceContext context) throws Exception {
		// Listeners are closed before the service is removed, and any close error is only logged
		// together with its listener.
		closeAllListeners((c, e) -> log.warn("Error closing broker listener [{}]", c, e));
		removeAllServices(context.getService(ServiceRegistry.class).get());
	}
}
