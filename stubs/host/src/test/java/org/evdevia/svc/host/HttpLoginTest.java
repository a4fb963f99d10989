package org.evdevia.svc.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.evdevia.svc.api.ServiceRegistry;
import org.evdevia.util.sec.TokenOtpChecker;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** 010's login page through the host, with the JAAS domain of stubs/conf and the LDAP domain of .ci/servers. */
class HttpLoginTest {
	@TempDir
	static Path conf;
	private static HostMain host;
	private final WebClient client = new WebClient();

	@BeforeAll
	static void startHost() throws Exception {
		Files.writeString(conf.resolve("org.evdevia.svc.host.properties"), "port=0\n");
		Files.writeString(conf.resolve("org.evdevia.login.jaas.properties"), "defaultDomain=ex\nhtpasswd.etcDir=../conf/htpasswd\n");
		Files.writeString(conf.resolve("org.evdevia.login.ldap.properties"),
				String.join("\n", "defaultDomain=example", "domain.example.controllerUri=ldap://127.0.0.1:13389/dc=example,dc=test",
						"domain.example.bindUser=cn=svc,dc=example,dc=test", "domain.example.bindPassword=svcpw",
						"domain.example.baseDnToUsers=ou=users", "domain.example.baseDnToGroups=ou=groups",
						"domain.example.mobileAttribute=mobile", "domain.example.tokenIdsAttribute=description"));
		Files.writeString(conf.resolve("org.evdevia.login.adapter.http.properties"),
				"failureTimeout=0\nsecureCookie=false\nmailSender=login@example.test\nsmsSender=+41000000000\n");
		Files.writeString(conf.resolve("org.evdevia.login.broker.properties"), "defaultDomain=ex\n");
		Files.writeString(conf.resolve("org.evdevia.fancymail.properties"), "spoolDir=" + conf.resolve("spool") + "\n");
		host = new HostMain(conf);
		host.start();
		host.getService(ServiceRegistry.class).get().addService("yubikey", TokenOtpChecker.class,
				(otp, ids) -> otp.startsWith(ids[0]) && otp.endsWith("good"));
	}

	@AfterAll
	static void stopHost() {
		host.stop();
	}

	/** The page's message, after a GET (form null) or a POST of the form with the page's token. */
	private String page(String mechanism, String form) throws IOException {
		String html = client.fetch("http://localhost:" + host.getPort() + "/http-login/" + mechanism + "/login", form);
		Matcher token = Pattern.compile("name=\"pageToken\" value=\"([^\"]*)\"").matcher(html);
		pageToken = token.find() ? token.group(1) : null;
		Matcher message = Pattern.compile("id=\"messageTd\">([^<]*)<").matcher(html);
		assertTrue(message.find(), html);
		return message.group(1);
	}

	private String pageToken;

	@Test
	void passwordLoginSessionCookieAndLogout() throws Exception {
		assertEquals("Please enter your user name and password.", page("org.evdevia.login.jaas", null));
		assertEquals("User name or password is invalid.", page("org.evdevia.login.jaas", "pageToken=" + pageToken + "&user=alice&password=bobpw"));
		assertEquals("User name or password is invalid.", page("org.evdevia.login.jaas", "pageToken=forged&user=alice&password=alicepw"));
		page("org.evdevia.login.jaas", null);
		assertEquals("You are logged in.", page("org.evdevia.login.jaas", "pageToken=" + pageToken + "&user=ex%5Calice&password=alicepw"));
		assertEquals("You are logged in.", page("org.evdevia.login.jaas", null));
		assertEquals("Please enter your user name and password.", page("org.evdevia.login.jaas", "logout=true"));
		assertEquals("Please enter your user name and password.", page("org.evdevia.login.jaas", null));
	}

	@Test
	void onlyAStylesheetOfThisHostIsLinked() throws Exception {
		String login = "http://localhost:" + host.getPort() + "/http-login/org.evdevia.login.jaas/login?css=";
		assertTrue(client.fetch(login + "http://elsewhere.test/login.css", null).contains("href=\"../http-login.css\""));
		assertTrue(client.fetch(login + "/style/login.css", null).contains("href=\"/style/login.css\""));
	}

	@Test
	void brokerHandsEachLoginToTheServiceOfItsDomain() throws Exception {
		page("org.evdevia.login.broker", null);
		assertEquals("User name or password is invalid.", page("org.evdevia.login.broker", "pageToken=" + pageToken + "&user=nowhere%5Calice&password=alicepw"));
		assertEquals("You are logged in.", page("org.evdevia.login.broker", "pageToken=" + pageToken + "&user=alice&password=alicepw"));
	}

	@Test
	void secondFactorByTokenOrBySentCode() throws Exception {
		String mechanism = "org.evdevia.login.ldap";
		page(mechanism, null);
		String token = pageToken;
		assertEquals("Please enter the one-time password of your token.", page(mechanism, "pageToken=" + token + "&user=alice&password=alicepw"));
		assertEquals("You are logged in.", page(mechanism, "pageToken=" + token + "&tokenOtp=cccccccccccbgood"));

		client.cookie = null;
		page(mechanism, null);
		token = pageToken;
		page(mechanism, "pageToken=" + token + "&user=alice&password=alicepw");
		assertEquals("User name or password is invalid.", page(mechanism, "pageToken=" + token + "&tokenOtp=cccccccccccbbad"));

		page(mechanism, "pageToken=" + token + "&user=alice&password=alicepw");
		assertEquals("Please enter the one-time password that was sent to you.", page(mechanism, "pageToken=" + token + "&generateSmsOtp=true"));
		String sms;
		try (var files = Files.list(conf.resolve("spool"))) {
			sms = Files.readString(files.findFirst().get());
		}
		assertTrue(sms.startsWith("From: +41000000000\nTo: Alice Example <+41000000001>"), sms);
		String code = sms.substring(sms.lastIndexOf(' ') + 1).trim();
		assertEquals("User name or password is invalid.", page(mechanism, "pageToken=" + token + "&ephemeralOtp=x" + code));
		page(mechanism, "pageToken=" + token + "&user=alice&password=alicepw");
		page(mechanism, "pageToken=" + token + "&generateSmsOtp=true");
		try (var files = Files.list(conf.resolve("spool"))) {
			sms = Files.readString(files.sorted().reduce((a, b) -> b).get());
		}
		code = sms.substring(sms.lastIndexOf(' ') + 1).trim();
		assertEquals("You are logged in.", page(mechanism, "pageToken=" + token + "&ephemeralOtp=" + code));
	}
}
