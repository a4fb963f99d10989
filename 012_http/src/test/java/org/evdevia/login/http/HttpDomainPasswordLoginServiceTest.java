/*
 * Runs each test against an HttpLoginServer built from a fixed user table. The service is built
 * through a real ConfigurationService that points domain remote at the server's /login path. The
 * tests cover JSON and text replies, groups and members, refused changes, and wrong server
 * credentials.
 */
package org.evdevia.login.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.evdevia.svc.api.ConfigWrapper;
import org.evdevia.util.sec.DomainGroup;
import org.evdevia.util.sec.DomainPrincipal;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.httplogin.HttpLoginServer;

class HttpDomainPasswordLoginServiceTest {
	private HttpLoginServer server;

	@BeforeEach
	void startServer() throws Exception {
		var users = new Properties();
		// These are the credentials the server expects; every test but the last passes this same
		// string to service().
		users.setProperty("credentials", "c3ZjOnN2Y3B3");
		users.setProperty("user.alice.password", "alicepw");
		users.setProperty("user.alice.name", "Alice Example");
		users.setProperty("user.alice.groups", "admins,staff");
		users.setProperty("user.bob.password", "bobpw");
		// Puts 300 users in group crowd, enough to check that a long member list is read in full.
		for (int i = 0; i < 300; i++) {
			users.setProperty("user.member" + i + ".password", "pw");
			users.setProperty("user.member" + i + ".groups", "crowd");
		}
		// Passes 0 as the port; service() reads the actual port back through getPort.
		server = new HttpLoginServer(0, users);
	}

	@AfterEach
	void stopServer() {
		server.stop();
	}

	private HttpDomainPasswordLoginService service(boolean useJson, String credentials) {
		var configurationService = new ConfigurationService();
		// The dotted keys form the domain subtree that ConfigurationService.accept turns into one
		// DomainConfig for remote.
		configurationService.accept(new ConfigWrapper(Map.of("defaultDomain", "remote",
				"domain.remote.controllerUri", "http://localhost:" + server.getPort() + "/login",
				"domain.remote.credentials", credentials, "domain.remote.useJson", String.valueOf(useJson))));
		var svc = new HttpDomainPasswordLoginService();
		svc.setConfigurationService(configurationService);
		return svc;
	}

	private static List<String> names(List<DomainGroup> groups) {
		return groups.stream().map(DomainGroup::getGroupName).toList();
	}

	@Test
	void jsonLoginGivesTheUserWithGroupsAndRefusesWrongPasswordAndUnknownUser() {
		var svc = service(true, "c3ZjOnN2Y3B3");
		var alice = svc.tryLogin("remote", "alice", "alicepw");
		assertEquals("Alice Example", alice.getPrettyName());
		assertEquals("remote", alice.getDomain());
		// Groups come back in the order the user table lists them.
		assertEquals(List.of("admins", "staff"), names(svc.getGroups("remote", "alice")));
		assertNull(svc.tryLogin("remote", "alice", "wrong"));
		assertNull(svc.tryLogin("remote", "mallory", "alicepw"));
	}

	@Test
	void textRepliesAreReadAsNamesAndDashAsNoGroups() {
		var svc = service(false, "c3ZjOnN2Y3B3");
		assertEquals("alice", svc.tryLogin("remote", "alice", "alicepw").getUserName());
		assertEquals(List.of("admins", "staff"), names(svc.getGroups("remote", "alice")));
		// bob has no groups entry and gets an empty list, not null.
		assertTrue(svc.getGroups("remote", "bob").isEmpty());
		assertEquals(List.of("alice"), svc.getGroupMembers("remote", "staff").stream().map(DomainPrincipal::getUserName).toList());
	}

	@Test
	void aLongMemberListIsReadWhole() {
		assertEquals(300, service(true, "c3ZjOnN2Y3B3").getGroupMembers("remote", "crowd").size());
	}

	@Test
	void refusedPasswordChangeAndDeactivationReachTheCaller() {
		var svc = service(false, "c3ZjOnN2Y3B3");
		// A wrong old password must surface as SecurityException. The right one changes the
		// password, which the next login proves.
		assertThrows(SecurityException.class, () -> svc.changePassword("remote", "alice", "wrong", "newpw"));
		svc.changePassword("remote", "alice", "alicepw", "newpw");
		assertNotNull(svc.tryLogin("remote", "alice", "newpw"));
		// Deactivating an unknown user throws too, and deactivating bob stops his login.
		assertThrows(SecurityException.class, () -> svc.deactivateUser("remote", "mallory", "left"));
		svc.deactivateUser("remote", "bob", "left");
		assertNull(svc.tryLogin("remote", "bob", "bobpw"));
	}

	@Test
	void wrongServerCredentialsRefuseTheLogin() {
		// Credentials other than the server's make the login return null rather than throw.
		assertNull(service(true, "d3Jvbmc6d3Jvbmc=").tryLogin("remote", "alice", "alicepw"));
	}
}
