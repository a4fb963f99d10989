package org.evdevia.svc.host;

import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.ee10.servlet.ServletMapping;
import org.eclipse.jetty.ee10.servlet.FilterHolder;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.evdevia.svc.api.Component;
import org.evdevia.svc.api.ComponentManager;
import org.evdevia.svc.api.ConfigWrapper;
import org.evdevia.svc.api.ConfigurationEngine;
import org.evdevia.svc.api.CoreService;
import org.evdevia.svc.api.ServiceContext;
import org.evdevia.svc.api.ServiceRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.Filter;
import jakarta.servlet.Servlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

/**
 * Stand-in for the maker's host program. Loads every Component on the module path, hands each a
 * map-based registry, the settings of conf/<pid>.properties and one scheduled executor, and serves
 * every registered Servlet under its key as path on Jetty (PID org.evdevia.svc.host: port, default 8080;
 * tls.port, tls.keyStore, tls.keyStorePassword, tls.trustStore, tls.trustStorePassword for HTTPS).
 */
public class HostMain implements ServiceContext {
	private static final Logger log = LoggerFactory.getLogger(HostMain.class);

	public static final String CONFIG_PID = "org.evdevia.svc.host";

	private final MapServiceRegistry registry = new MapServiceRegistry();
	private final DirectoryConfigurationEngine configurationEngine;
	private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2);
	private final Map<Class<?>, Object> services;
	private final List<Component> started = new ArrayList<>();
	private final Server server = new Server();
	private final ServletContextHandler servletContext = new ServletContextHandler("/");
	private AutoCloseable servletListener;

	public HostMain(Path confDir) {
		configurationEngine = new DirectoryConfigurationEngine(confDir);
		services = Map.of(ServiceRegistry.class, registry, ConfigurationEngine.class, configurationEngine,
				CoreService.class, (CoreService) () -> executor, ComponentManager.class, (ComponentManager) () -> {
				});
	}

	@Override
	public <T> Optional<T> getService(Class<T> type) {
		return Optional.ofNullable(type.cast(services.get(type)));
	}

	public void start() throws Exception {
		ConfigWrapper config = configurationEngine.read(CONFIG_PID);
		var connector = new ServerConnector(server);
		connector.setPort(config == null ? 8080 : config.getInt("port", 8080));
		server.addConnector(connector);
		if (config != null && config.getString("tls.port") != null)
			addTlsConnector(config.getSubTree("tls"));
		// Like a TLS front end, the X-SSL-Client-* headers carry the client certificate of this
		// connection only; a client can't set them itself, on HTTPS or plain HTTP.
		servletContext.addFilter(new FilterHolder((Filter) (req, resp, chain) -> {
			var certs = (X509Certificate[]) req.getAttribute("jakarta.servlet.request.X509Certificate");
			Map<String, String> headers = certs == null ? Map.of()
					: Map.of("x-ssl-client-s-dn", certs[0].getSubjectX500Principal().getName(),
							"x-ssl-client-i-dn", certs[0].getIssuerX500Principal().getName(),
							"x-ssl-client-serial", certs[0].getSerialNumber().toString(16));
			chain.doFilter(new HttpServletRequestWrapper((HttpServletRequest) req) {
				@Override
				public String getHeader(String name) {
					return name.toLowerCase().startsWith("x-ssl-client-") ? headers.get(name.toLowerCase()) : super.getHeader(name);
				}
			}, resp);
		}), "/*", EnumSet.of(DispatcherType.REQUEST));
		server.setHandler(servletContext);
		server.start();
		log.info("Serving HTTP on port {}", connector.getLocalPort());
		servletListener = registry.listenAll(Servlet.class, this::addServlet, this::removeServlet);
		for (Component component : ServiceLoader.load(Component.class)) {
			try {
				component.start(this);
				started.add(component);
				log.info("Started component [{}]", component.getClass().getName());
			} catch (Exception e) {
				log.error("Unable to start component [{}]", component.getClass().getName(), e);
			}
		}
	}

	/**
	 * HTTPS that asks for a client certificate (trusted by tls.trustStore), whose subject DN,
	 * issuer DN and hex serial go on in the X-SSL-Client-* headers.
	 */
	private void addTlsConnector(ConfigWrapper tls) {
		var ssl = new SslContextFactory.Server();
		ssl.setKeyStorePath(tls.getMandatoryString("keyStore"));
		ssl.setKeyStorePassword(tls.getMandatoryString("keyStorePassword"));
		ssl.setTrustStorePath(tls.getMandatoryString("trustStore"));
		ssl.setTrustStorePassword(tls.getMandatoryString("trustStorePassword"));
		ssl.setWantClientAuth(true);
		var https = new HttpConfiguration();
		https.addCustomizer(new SecureRequestCustomizer(false));
		var connector = new ServerConnector(server, ssl, new HttpConnectionFactory(https));
		connector.setPort(tls.getInt("port", 8443));
		server.addConnector(connector);
	}

	/** The port of the plain HTTP connector. */
	public int getPort() {
		return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	public synchronized void stop() {
		for (int i = started.size() - 1; i >= 0; i--) {
			try {
				started.get(i).stop(this);
				log.info("Stopped component [{}]", started.get(i).getClass().getName());
			} catch (Exception e) {
				log.warn("Error stopping component [{}]", started.get(i).getClass().getName(), e);
			}
		}
		started.clear();
		try {
			if (servletListener != null)
				servletListener.close();
			server.stop();
		} catch (Exception e) {
			log.warn("Error stopping the HTTP server", e);
		}
		executor.shutdownNow();
	}

	private void addServlet(String path, Servlet servlet) {
		servletContext.addServlet(new ServletHolder(path, servlet), path);
		log.info("Serving [{}] at [{}]", servlet.getClass().getName(), path);
	}

	private void removeServlet(String path, Servlet servlet) {
		ServletHandler handler = servletContext.getServletHandler();
		handler.setServletMappings(Arrays.stream(handler.getServletMappings())
				.filter(m -> !path.equals(m.getServletName())).toArray(ServletMapping[]::new));
		handler.setServlets(Arrays.stream(handler.getServlets())
				.filter(h -> !path.equals(h.getName())).toArray(ServletHolder[]::new));
	}

	/** Starts the host with the settings in the directory given as first argument (default conf). */
	public static void main(String[] args) throws Exception {
		var host = new HostMain(Path.of(args.length > 0 ? args[0] : "conf"));
		Runtime.getRuntime().addShutdownHook(new Thread(host::stop));
		host.start();
		host.server.join();
	}
}
