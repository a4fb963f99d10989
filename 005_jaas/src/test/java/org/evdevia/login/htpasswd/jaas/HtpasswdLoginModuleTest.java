/*
 * Logs in through JAAS with the ex entry of the stub jaas.conf, against an htpasswd realm written
 * once for the class into a temporary directory. The module is pointed at that directory through
 * the login.htpasswd.etcDir system property. Tests cover each hash format, group and claims
 * credentials, logout, and the update check when a claims file changes.
 */
package org.evdevia.login.htpasswd.jaas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.security.URIParameter;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.Crypt;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.codec.digest.Md5Crypt;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mindrot.jbcrypt.BCrypt;

class HtpasswdLoginModuleTest {
	@TempDir
	static Path dir;

	/**
	 * Writes one user per hash format: bcrypt at cost 5 (the substring drops jbcrypt's
	 * four-character prefix), apr1 MD5, {SHA} base64 SHA-1 and SHA-512 crypt. It also writes a
	 * group file of name: members lines and a claims JSON keyed by user.
	 */
	@BeforeAll
	static void writeRealm() throws Exception {
		// Apache's htpasswd -B writes bcrypt as $2y$.
		String bcrypt = "$2y$" + BCrypt.hashpw("alicepw", BCrypt.gensalt(5)).substring(4);
		Files.writeString(dir.resolve("ex.htpasswd"),
				"# users\nalice:" + bcrypt + "\nbob:" + Md5Crypt.apr1Crypt("bobpw") + "\ncarol:{SHA}"
						+ Base64.encodeBase64String(DigestUtils.sha1("carolpw")) + "\ndave:" + Crypt.crypt("davepw", "$6$salt") + "\n");
		Files.writeString(dir.resolve("ex.group"), "admins: alice, bob\nstaff: bob\n");
		Files.writeString(dir.resolve("ex.claims"), "{\"alice\":{\"email\":\"alice@example.test\"}}");
		System.setProperty("login.htpasswd.etcDir", dir.toString());
		HtpasswdAuthServiceFactory.debugClear();
	}

	private static LoginContext login(String user, String password) throws Exception {
		return login(new Subject(), user, password);
	}

	private static LoginContext login(Subject subject, String user, String password) throws Exception {
		// Reads the stub configuration file relative to the working directory instead of the
		// global JAAS setup.
		Configuration config = Configuration.getInstance("JavaLoginConfig",
				new URIParameter(Path.of("../stubs/conf/jaas.conf").toUri()));
		// The password is set only when a second callback is asked for, so a module that asks for
		// the name alone still works.
		LoginContext lc = new LoginContext("ex", subject, callbacks -> {
			((NameCallback) callbacks[0]).setName(user);
			if (callbacks.length > 1)
				((PasswordCallback) callbacks[1]).setPassword(password.toCharArray());
		}, config);
		lc.login();
		return lc;
	}

	@Test
	void eachHashFormatLogsInWithGroupsAndWrongPasswordIsRefused() throws Exception {
		LoginContext alice = login("alice", "alicepw");
		// The first principal must be alice in realm ex; equality compares both the name and the
		// realm.
		assertEquals(new HtpasswdPrincipal("alice", "ex"), alice.getSubject().getPrincipals().iterator().next());
		assertTrue(alice.getSubject().getPublicCredentials().contains(new HtpasswdGroup("admins")));
		assertTrue(alice.getSubject().getPublicCredentials().contains(Map.of("email", "alice@example.test")));

		LoginContext bob = login("bob", "bobpw");
		assertTrue(bob.getSubject().getPublicCredentials().contains(new HtpasswdGroup("staff")));

		login("carol", "carolpw");
		login("dave", "davepw");
		assertThrows(LoginException.class, () -> login("alice", "wrong"));
		// A valid password that belongs to another user is refused.
		assertThrows(LoginException.class, () -> login("dave", "carolpw"));
		assertThrows(LoginException.class, () -> login("erin", "alicepw"));
	}

	@Test
	void logoutEmptiesTheSubjectSoTheNextLoginAsksForThePassword() throws Exception {
		LoginContext alice = login("alice", "alicepw");
		Subject subject = alice.getSubject();
		alice.logout();
		assertTrue(subject.getPrincipals().isEmpty());
		assertTrue(subject.getPublicCredentials().isEmpty());
		// Reusing the emptied subject with a wrong password must fail, so nothing left in it lets
		// a login skip the password check.
		assertThrows(LoginException.class, () -> login(subject, "alice", "wrong"));
	}

	@Test
	void aChangedClaimsFileIsReloadedWithoutAGroupFile() throws Exception {
		Path claims = dir.resolve("solo.claims");
		Files.writeString(claims, "{}");
		HtpasswdAuthService svc = new HtpasswdAuthService();
		svc.read(dir.resolve("ex.htpasswd"));
		// A null group path: the service runs with no group file.
		svc.readGroupPath(null);
		svc.readClaimsPath(claims);
		assertFalse(svc.needsUpdate());
		// Moves the claims file's modification time a minute ahead, so it counts as changed.
		Files.setLastModifiedTime(claims, FileTime.fromMillis(System.currentTimeMillis() + 60_000));
		assertTrue(svc.needsUpdate());
	}
}
