/*
 * Puts the LDAP login service into the host on start and takes it down on stop. start fetches four
 * host services, subscribes a fresh ConfigurationService to configuration changes and binds a new
 * group cache to the core scheduled executor. It hands both to the login service, registers it and
 * commits through the component manager. stop closes the listeners, removes the registered
 * services and unbinds the cache.
 */
package org.evdevia.login.ldap;

import org.evdevia.svc.api.Component;
import org.evdevia.svc.api.ComponentManager;
import org.evdevia.svc.api.ComponentSupport;
import org.evdevia.svc.api.ConfigurationEngine;
import org.evdevia.svc.api.CoreService;
import org.evdevia.svc.api.ServiceContext;
import org.evdevia.svc.api.ServiceRegistry;
import org.evdevia.util.sec.DomainPasswordLoginService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers an LdapDomainPasswordLoginService whose domains come from the configuration under
 * ConfigurationService.CONFIG_PID, with a group cache swept on the host's scheduled executor.
 */
public class LdapLoginComponent extends ComponentSupport implements Component {
	private static final Logger log = LoggerFactory.getLogger(LdapLoginComponent.class);

	public static final String LOGIN_MECHANISM = "org.evdevia.login.ldap";

	/**
	 * Kept in a field because stop must unbind it. stop dereferences it without a null check, so
	 * stop expects start to have run.
	 */
	private GroupInfoCacheImpl groupInfoCache;

	@Override
	public void start(ServiceContext context) throws Exception {
		var serviceRegistry = context.getService(ServiceRegistry.class).get();
		var ce = context.getService(ConfigurationEngine.class).get();
		var componentManager = context.getService(ComponentManager.class).get();
		var coreService = context.getService(CoreService.class).get();

		var configurationService = new ConfigurationService();
		// The listener handle goes to addListener so that closeAllListeners in stop can close it.
		addListener(ce.listen(ConfigurationService.CONFIG_PID, configurationService));
		groupInfoCache = new GroupInfoCacheImpl();
		groupInfoCache.executorServiceBound(coreService.getScheduledExecutorService());
		var svc = new LdapDomainPasswordLoginService();
		svc.setConfigurationService(configurationService);
		svc.setGroupInfoCache(groupInfoCache);
		// Registered under LOGIN_MECHANISM as a DomainPasswordLoginService; removeAllServices in
		// stop withdraws it.
		addService(serviceRegistry, LOGIN_MECHANISM, DomainPasswordLoginService.class, svc);

		componentManager.commit();
	}

	@Override
	public void stop(ServiceContext context) throws Exception {
		closeAllListeners((c, e) -> log.warn("Error closing LDAP login listener [{}]", c, e));
		removeAllServices(context.getService(ServiceRegistry.class).get());
		// Runs after the services are removed, so the cache is unbound only once the service no
		// longer reaches callers.
		groupInfoCache.executorServiceUnbound(null);
	}
}
