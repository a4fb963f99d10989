package org.evdevia.fancymail.server.spool;

import java.nio.file.Path;

import org.evdevia.fancymail.server.api.FancyMailServerSMSService;
import org.evdevia.fancymail.server.api.FancyMailServerService;
import org.evdevia.svc.api.Component;
import org.evdevia.svc.api.ComponentManager;
import org.evdevia.svc.api.ComponentSupport;
import org.evdevia.svc.api.ConfigurationEngine;
import org.evdevia.svc.api.ServiceContext;
import org.evdevia.svc.api.ServiceRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the fancymail server's component: registers the spool service as mail and SMS
 * service under "fancymail-server" (PID org.evdevia.fancymail: spoolDir).
 */
public class SpoolFancyMailComponent extends ComponentSupport implements Component {
	private static final Logger log = LoggerFactory.getLogger(SpoolFancyMailComponent.class);

	public static final String CONFIG_PID = "org.evdevia.fancymail";
	public static final String SERVICE_KEY = "fancymail-server";

	@Override
	public void start(ServiceContext context) throws Exception {
		var serviceRegistry = context.getService(ServiceRegistry.class).get();
		var ce = context.getService(ConfigurationEngine.class).get();
		addListener(ce.listen(CONFIG_PID, config -> {
			synchronized (this) {
				removeAllServices(serviceRegistry);
				var svc = new SpoolFancyMailService(Path.of(config.getMandatoryString("spoolDir")));
				log.info("Spooling mail and SMS to [{}].", config.getString("spoolDir"));
				addService(serviceRegistry, SERVICE_KEY, FancyMailServerService.class, svc);
				addService(serviceRegistry, SERVICE_KEY, FancyMailServerSMSService.class, svc);
			}
		}));
		context.getService(ComponentManager.class).get().commit();
	}

	@Override
	public void stop(ServiceContext context) throws Exception {
		closeAllListeners((c, e) -> log.warn("Error closing fancymail listener [{}]", c, e));
		removeAllServices(context.getService(ServiceRegistry.class).get());
	}
}
