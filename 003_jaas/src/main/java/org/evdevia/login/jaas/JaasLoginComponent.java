/*
 * Sets up a JAAS domain password login service backed by an htpasswd factory and registers it as a
 * DomainPasswordLoginService under LOGIN_MECHANISM. A configuration listener keeps its default
 * domain and htpasswd directory up to date. start commits the component manager once the listener
 * and the registration are in place. stop closes the listener before removing the registration.
 */
package org.evdevia.login.jaas;

import java.nio.file.Path;

import org.evdevia.login.htpasswd.jaas.HtpasswdAuthServiceFactoryConfiguration;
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
 * Registers a JaasDomainPasswordLoginService whose default domain and htpasswd directory come from
 * the configuration under CONFIG_PID.
 */
public class JaasLoginComponent extends ComponentSupport implements Component {
	private static final Logger log = LoggerFactory.getLogger(JaasLoginComponent.class);

	public static final String CONFIG_PID = "org.evdevia.login.jaas";
	public static final String LOGIN_MECHANISM = "org.evdevia.login.jaas";

	@Override
	public void start(ServiceContext context) throws Exception {
		var serviceRegistry = context.getService(ServiceRegistry.class).get();
		var ce = context.getService(ConfigurationEngine.class).get();
		var componentManager = context.getService(ComponentManager.class).get();

		// One factory is made and shared with the service; configuration changes replace its
		// settings, not the factory object.
		var factory = new HtpasswdAuthServiceFactoryConfiguration().build();
		var svc = new JaasDomainPasswordLoginService();
		svc.setHtpasswdFactory(factory);

		addListener(ce.listen(CONFIG_PID, config -> {
			svc.setDefaultDomain(config.getString("defaultDomain"));
			var dir = config.getString("htpasswd.etcDir");
			// Each change installs a fresh configuration that holds only the directory, so a
			// missing htpasswd.etcDir sets a null directory.
			factory.setConfig(new HtpasswdAuthServiceFactoryConfiguration().setHtpasswdDir(dir == null ? null : Path.of(dir)));
			log.info("Configured JAAS login for default domain [{}].", svc.getDefaultDomain());
		}));
		// Registered once; later configurations update this same instance.
		addService(serviceRegistry, LOGIN_MECHANISM, DomainPasswordLoginService.class, svc);

		componentManager.commit();
	}

	@Override
	public void stop(ServiceContext context) throws Exception {
		closeAllListeners((c, e) -> log.warn("Error closing JAAS listener [{}]", c, e));
		removeAllServices(context.getService(ServiceRegistry.class).get());
	}
}
