/*
 * Wires the X.509 header login into the service framework. On start it builds the configuration
 * service with a scheduler on the core executor, then registers the login service and its servlet
 * under fixed keys. After that it subscribes the configuration service to the CONFIG_PID
 * configuration and commits. stop removes the two registrations.
 */
package org.evdevia.login.external;

import jakarta.servlet.Servlet;

import org.evdevia.svc.api.Component;
import org.evdevia.svc.api.ComponentManager;
import org.evdevia.svc.api.ConfigurationEngine;
import org.evdevia.svc.api.CoreService;
import org.evdevia.svc.api.ServiceContext;
import org.evdevia.svc.api.ServiceRegistry;
import org.evdevia.util.http.sec.HttpLoginService;
import org.evdevia.util.sched.OneTimeScheduler;

public class ExternalLoginComponent implements Component {
	public static final String CONFIG_PID = "org.evdevia.login.external";
	public static final String SERVICE_KEY = "org.evdevia.login.x509";
	public static final String SERVLET_PATH = "/ext-login/" + SERVICE_KEY + "/*";
	
	@Override
	public void start(final ServiceContext context) throws Exception {
		final ConfigurationEngine ce = context.getService(ConfigurationEngine.class).get();
		final ServiceRegistry registry = context.getService(ServiceRegistry.class).get();
		final ComponentManager componentManager = context.getService(ComponentManager.class).get();
		
		final ConfigurationService cs = new ConfigurationService();
		// The scheduler is set before listen, because a configuration delivered on subscription
		// may schedule CRL jobs at once.
		cs.setOneTimeScheduler(new OneTimeScheduler(context.getService(CoreService.class).get().getScheduledExecutorService()));
		
		final X509HttpLoginService xhls = new X509HttpLoginService(cs);
		registry.addService(SERVICE_KEY, HttpLoginService.class, xhls);
		
		final X509LoginServlet x509Servlet = new X509LoginServlet(xhls);
		registry.addService(SERVLET_PATH, Servlet.class, x509Servlet);

		ce.listen(CONFIG_PID, cs);

		componentManager.commit();
	}

	@Override
	public void stop(final ServiceContext context) throws Exception {
		final ServiceRegistry registry = context.getService(ServiceRegistry.class).get();
		registry.removeService(SERVLET_PATH, Servlet.class);
		registry.removeService(SERVICE_KEY, HttpLoginService.class);
	}
}
