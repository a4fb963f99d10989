/*
 * Wires the SQL login into the service registry. start keeps a ServiceMap fed with every
 * DataSource the registry announces, and registers a single SQLDomainPasswordLoginService that
 * reads its settings from a shared ConfigurationService and picks its database from that map. Each
 * configuration delivered under CONFIG_PID first registers the data sources it defines, then
 * pushes all its settings into the ConfigurationService. stop closes the listeners kept through
 * addListener and removes the services registered through addService.
 */
package org.evdevia.login.sql;

import java.sql.SQLException;

import javax.sql.DataSource;

import org.evdevia.svc.api.Component;
import org.evdevia.svc.api.ComponentManager;
import org.evdevia.svc.api.ComponentSupport;
import org.evdevia.svc.api.ConfigWrapper;
import org.evdevia.svc.api.ConfigurationEngine;
import org.evdevia.svc.api.ServiceContext;
import org.evdevia.svc.api.ServiceRegistry;
import org.evdevia.util.osgi.ServiceMap;
import org.evdevia.util.sec.DomainPasswordLoginService;
import org.mariadb.jdbc.MariaDbDataSource;
import org.postgresql.ds.PGSimpleDataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers an SQLDomainPasswordLoginService configured under CONFIG_PID. The same configuration
 * may define data sources as dataSource.NAME.url/user/password (jdbc:postgresql: or jdbc:mariadb:);
 * each is registered as a DataSource under NAME, where domain.DOMAIN.dataSourceName finds it.
 */
public class SQLLoginComponent extends ComponentSupport implements Component {
	private static final Logger log = LoggerFactory.getLogger(SQLLoginComponent.class);

	public static final String CONFIG_PID = "org.evdevia.login.sql";
	public static final String LOGIN_MECHANISM = "org.evdevia.login.sql";

	@Override
	public void start(ServiceContext context) throws Exception {
		var serviceRegistry = context.getService(ServiceRegistry.class).get();
		var ce = context.getService(ConfigurationEngine.class).get();
		var componentManager = context.getService(ComponentManager.class).get();

		// Subscribed before the configuration listener is added, so data sources that the
		// configuration registers below are announced to a map that already listens.
		var dataSourceMap = new ServiceMap();
		addListener(serviceRegistry.listenAll(DataSource.class, dataSourceMap::serviceBound,
				dataSourceMap::serviceUnbound));
		var configurationService = new ConfigurationService();
		addListener(ce.listen(CONFIG_PID, config -> {
			// Any exception is logged and swallowed, and it ends the whole update: if the second
			// of three data sources fails to build, the third is not registered and the new
			// settings never reach configurationService.
			try {
				ConfigWrapper dataSources = config.getSubTree("dataSource");
				// No dataSource subtree means the configuration defines no data sources; its
				// settings are still applied.
				if (dataSources != null)
					for (String name : dataSources.keySet())
						addService(serviceRegistry, name, DataSource.class, createDataSource(dataSources.getSubTree(name)));
				// Comes after the loop, so by the time the settings arrive, every data source they
				// could name has been registered.
				configurationService.updated(config.toDictionary());
			} catch (Exception e) {
				log.error("Unable to configure the SQL login", e);
			}
		}));
		// Created once per start, with the same ConfigurationService and map that the listeners
		// update, so later configuration changes reach it without registering it again.
		var svc = new SQLDomainPasswordLoginService();
		svc.setConfigurationService(configurationService);
		svc.setDataSourceMap(dataSourceMap);
		addService(serviceRegistry, LOGIN_MECHANISM, DomainPasswordLoginService.class, svc);

		componentManager.commit();
	}

	@Override
	public void stop(ServiceContext context) throws Exception {
		closeAllListeners((c, e) -> log.warn("Error closing SQL login listener [{}]", c, e));
		removeAllServices(context.getService(ServiceRegistry.class).get());
	}

	static DataSource createDataSource(ConfigWrapper config) throws SQLException {
		String url = config.getMandatoryString("url");
		if (url.startsWith("jdbc:mariadb:")) {
			var dataSource = new MariaDbDataSource(url);
			dataSource.setUser(config.getString("user"));
			dataSource.setPassword(config.getString("password"));
			return dataSource;
		}
		var dataSource = new PGSimpleDataSource();
		dataSource.setURL(url);
		dataSource.setUser(config.getString("user"));
		dataSource.setPassword(config.getString("password"));
		return dataSource;
	}
}
