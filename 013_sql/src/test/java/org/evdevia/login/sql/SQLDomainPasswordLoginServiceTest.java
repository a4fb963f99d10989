/*
 * Runs the SQL login service against live PostgreSQL and MariaDB databases, once for each URL.
 * Each run builds the data source with SQLLoginComponent.createDataSource, binds it by hand in a
 * ServiceMap, and feeds the settings straight into a ConfigurationService, without the component
 * or a registry. It then checks a login, the groups, two refusals and a password change, and sets
 * the password back at the end.
 */
package org.evdevia.login.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.evdevia.svc.api.ConfigWrapper;
import org.evdevia.util.osgi.ServiceMap;
import org.evdevia.util.sec.DomainGroup;
import org.evdevia.util.sec.DomainPrincipal;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Runs on the PostgreSQL and MariaDB servers that .ci/servers starts. */
class SQLDomainPasswordLoginServiceTest {
	@ParameterizedTest
	@ValueSource(strings = { "jdbc:postgresql://127.0.0.1:15432/login", "jdbc:mariadb://127.0.0.1:13306/login" })
	void loginWithGroupsRefusalsAndPasswordChange(String url) throws Exception {
		var dataSourceMap = new ServiceMap();
		// Bound under logindb, the name that domain.sql.dataSourceName gives below; if the two
		// names differ, the domain finds no data source.
		dataSourceMap.serviceBound("logindb",
				SQLLoginComponent.createDataSource(new ConfigWrapper(Map.of("url", url, "user", "login", "password", "login"))));
		var configurationService = new ConfigurationService();
		var properties = new Hashtable<String, String>();
		properties.put("defaultDomain", "sql");
		properties.put("domain.sql.dataSourceName", "logindb");
		// A Hashtable is a Dictionary, the same kind of value the component passes with
		// toDictionary.
		configurationService.updated(properties);
		var svc = new SQLDomainPasswordLoginService();
		svc.setConfigurationService(configurationService);
		svc.setDataSourceMap(dataSourceMap);

		DomainPrincipal alice = svc.tryLogin("sql", "alice", "secret");
		assertEquals("Alice Example", alice.getPrettyName());
		// Sorted so the check does not depend on the order in which getGroups returns the groups.
		assertEquals(List.of("admins", "staff"), svc.getGroups("sql", "alice").stream().map(DomainGroup::getName).sorted().toList());
		assertEquals(2, svc.getGroupMembers("sql", "staff").size());
		// A wrong password and an unknown user are both expected to throw SecurityException.
		assertThrows(SecurityException.class, () -> svc.tryLogin("sql", "alice", "hunter2"));
		assertThrows(SecurityException.class, () -> svc.tryLogin("sql", "mallory", "secret"));

		svc.changePassword("sql", "alice", "secret", "newsecret");
		assertThrows(SecurityException.class, () -> svc.tryLogin("sql", "alice", "secret"));
		assertEquals("alice", svc.tryLogin("sql", "alice", "newsecret").getUserName());
		// Sets the original password again, so a later run against the same database finds alice
		// with secret.
		svc.changePassword("sql", "alice", "newsecret", "secret");
	}
}
