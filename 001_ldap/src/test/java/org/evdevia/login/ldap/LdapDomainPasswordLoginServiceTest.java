/*
 * Tests LdapDomainPasswordLoginService end to end against a live directory. service builds a fully
 * wired instance from a base configuration map merged with per-test overrides. The tests check
 * login, mail, mobile, token IDs, groups and group members for known and unknown users.
 */
package org.evdevia.login.ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.evdevia.svc.api.ConfigWrapper;
import org.evdevia.util.sec.DomainGroup;
import org.evdevia.util.sec.MFAPrincipal;
import org.junit.jupiter.api.Test;

/** Runs on the slapd that .ci/servers starts with src/test/resources/ldap/example.ldif. */
class LdapDomainPasswordLoginServiceTest {
	/**
	 * Overrides replace base entries, and an override of "" removes the key entirely because empty
	 * values are dropped after merging. For example, {"domain.example.tokenIdsAttribute": ""}
	 * leaves the domain with no token attribute.
	 */
	private static LdapDomainPasswordLoginService service(Map<String, String> extra) {
		// Map.of gives an immutable map, so it is copied into a HashMap before putAll and removeIf
		// can change it.
		Map<String, String> config = new HashMap<>(Map.of("defaultDomain", "example",
				"domain.example.controllerUri", "ldap://127.0.0.1:13389/dc=example,dc=test",
				"domain.example.bindUser", "cn=svc,dc=example,dc=test", "domain.example.bindPassword", "svcpw",
				"domain.example.baseDnToUsers", "ou=users", "domain.example.baseDnToGroups", "ou=groups",
				"domain.example.mobileAttribute", "mobile", "domain.example.tokenIdsAttribute", "description"));
		config.putAll(extra);
		config.values().removeIf(String::isEmpty);
		var configurationService = new ConfigurationService();
		// The configuration is handed straight to accept, with no configuration engine in between.
		configurationService.accept(new ConfigWrapper(config));
		var groupInfoCache = new GroupInfoCacheImpl();
		groupInfoCache.executorServiceBound(Executors.newSingleThreadScheduledExecutor());
		var svc = new LdapDomainPasswordLoginService();
		svc.setConfigurationService(configurationService);
		svc.setGroupInfoCache(groupInfoCache);
		return svc;
	}

	/**
	 * Sorted so that assertions do not depend on the order in which the directory returns groups.
	 */
	private static List<String> names(List<DomainGroup> groups) {
		return groups.stream().map(DomainGroup::getGroupName).sorted().toList();
	}

	@Test
	void rightPasswordLogsInWithGroupsAndTokensWrongPasswordAndUnknownUserAreRefused() {
		var svc = service(Map.of());
		var alice = svc.tryLogin("example", "alice", "alicepw");
		assertEquals("alice@example.test", alice.getEMailAddress());
		// getTokenIds belongs to MFAPrincipal, so the principal is cast. The domain reads token
		// IDs from the description attribute, as the base map configures.
		assertEquals(List.of("cccccccccccb", "cccccccccccd"), List.of(((MFAPrincipal) alice).getTokenIds()));
		assertEquals(List.of("admins", "staff"), names(svc.getGroups("example", "alice")));
		assertEquals(2, svc.getGroupMembers("example", "staff").size());
		// A wrong password and an unknown user both give null rather than an exception.
		assertNull(svc.tryLogin("example", "alice", "bobpw"));
		assertNull(svc.tryLogin("example", "mallory", "alicepw"));
	}

	@Test
	void aDomainWithAMobileButNoTokenIdsAttributeLogsIn() {
		var alice = (MFAPrincipal) service(Map.of("domain.example.tokenIdsAttribute", "")).tryLogin("example", "alice", "alicepw");
		assertEquals("+41000000001", alice.getMobileNumber());
		assertNull(alice.getTokenIds());
	}

	@Test
	void groupsOfADisabledUserAreWithheldUnlessAllowed() {
		assertEquals(List.of("staff"), names(service(Map.of()).getGroups("example", "bob")));
		// With the flag false, getGroups returns null for bob. With the flag unset, the line above
		// gets his groups.
		assertNull(service(Map.of("domain.example.allowGroupsForDisabledUser", "false")).getGroups("example", "bob"));
	}
}
