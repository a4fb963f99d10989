/*
 * Runs the JAAS domain password login service for domain ex against the htpasswd files in the
 * shared stubs directory. It checks successful logins, their groups in order, and the null result
 * for a wrong password or an unknown user.
 */
package org.evdevia.login.jaas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.util.List;

import org.evdevia.login.htpasswd.jaas.HtpasswdAuthServiceFactoryConfiguration;
import org.evdevia.util.sec.DomainGroup;
import org.junit.jupiter.api.Test;

class JaasDomainPasswordLoginServiceTest {
	@Test
	void rightPasswordLogsInWithGroupsAndClaimsWrongPasswordAndUnknownUserAreRefused() {
		var factory = new HtpasswdAuthServiceFactoryConfiguration().build();
		// The relative path resolves against the working directory, so the test must run from the
		// module directory.
		factory.setConfig(new HtpasswdAuthServiceFactoryConfiguration().setHtpasswdDir(Path.of("../stubs/conf/htpasswd")));
		var svc = new JaasDomainPasswordLoginService();
		svc.setHtpasswdFactory(factory);

		assertInstanceOf(JaasPrincipalOAuth.class, svc.tryLogin("ex", "alice", "alicepw"));
		assertEquals(List.of("admins", "staff"), svc.getGroups("ex", "alice").stream().map(DomainGroup::getGroupName).toList());
		assertEquals("bob", svc.tryLogin("ex", "bob", "bobpw").getUserName());
		assertEquals(List.of("staff"), svc.getGroups("ex", "bob").stream().map(DomainGroup::getGroupName).toList());
		// A failed login returns null rather than throwing.
		assertNull(svc.tryLogin("ex", "alice", "bobpw"));
		assertNull(svc.tryLogin("ex", "mallory", "alicepw"));
	}
}
