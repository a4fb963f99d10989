package org.evdevia.svc.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.evdevia.svc.api.ServiceRegistry;
import org.evdevia.util.sec.OAuthCredentials;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jakarta.servlet.Servlet;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import stubs.openid.OpenIdProviderServer;

/** 007's OAuth login through the host, against the OpenID provider stand-in. */
class OAuthLoginTest {
	@TempDir
	static Path conf;
	private static OpenIdProviderServer provider;
	private static HostMain host;

	@BeforeAll
	static void start() throws Exception {
		var users = new Properties();
		users.setProperty("client.login-app", "login-secret");
		users.setProperty("client.robot-app", "robot-secret");
		users.setProperty("user.alice.password", "alicepw");
		users.setProperty("user.alice.groups", "admins,staff");
		provider = new OpenIdProviderServer(0, users);
		String discovery = provider.getIssuer() + "/.well-known/openid-configuration";
		int port, closedPort;
		try (var socket = new ServerSocket(0); var closed = new ServerSocket(0)) {
			port = socket.getLocalPort();
			closedPort = closed.getLocalPort();
		}
		Files.writeString(conf.resolve("org.evdevia.svc.host.properties"), "port=" + port + "\n");
		Files.writeString(conf.resolve("org.evdevia.login.oauth.properties"), String.join("\n", "domain.idp.label=IdP",
				"domain.idp.clientId=login-app", "domain.idp.clientPassword=login-secret", "domain.idp.scope=openid",
				"domain.idp.configurationLocation=" + discovery, "domain.robot.label=Robot", "domain.robot.robotGrantType=client_credentials",
				"domain.robot.robotClientId=robot-app", "domain.robot.robotScope=api", "domain.robot.robotClientPassword=robot-secret", "domain.robot.configurationLocation=" + discovery,
				// down: the token endpoint does not answer; notoken: the discovery names no token endpoint.
				"domain.down.label=Down", "domain.down.clientId=login-app", "domain.down.clientPassword=login-secret", "domain.down.authorizationLocation=" + provider.getIssuer() + "/authorize",
				"domain.down.tokenLocation=http://localhost:" + closedPort + "/token", "domain.down.userLocation=" + provider.getIssuer() + "/userinfo",
				"domain.notoken.label=No token", "domain.notoken.clientId=login-app", "domain.notoken.clientPassword=login-secret", "domain.notoken.authorizationLocation=" + provider.getIssuer() + "/authorize",
				"domain.notoken.configurationLocation=http://localhost:" + port + "/notoken"));
		host = new HostMain(conf);
		host.start();
		host.getService(ServiceRegistry.class).get().addService("/notoken", Servlet.class, new HttpServlet() {
			@Override
			protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				resp.getWriter().write("{\"jwks_uri\":\"" + provider.getIssuer() + "/jwks\"}");
			}
		});
	}

	@AfterAll
	static void stop() {
		host.stop();
		provider.stop();
	}

	private static final WebClient client = new WebClient();

	private static String find(String regex, String text) {
		Matcher m = Pattern.compile(regex).matcher(text);
		assertTrue(m.find(), text);
		return m.group(1);
	}

	@Test
	void loginFlowThroughTheProviderEndsWithTheUserAndGroups() throws Exception {
		String base = "http://localhost:" + host.getPort() + "/oauth-login/";
		String state = find("state=([0-9a-f]+)", client.fetch(base + "login", null));
		String authorize = find("(http://localhost:[0-9]+/authorize[^\"']*)", client.fetch(base + "start?domain=idp&state=" + state, null)).replace("&amp;", "&");
		String back = client.fetch(provider.getIssuer() + "/authorize", authorize.substring(authorize.indexOf('?') + 1) + "&username=alice&password=alicepw");
		assertTrue(client.fetch(back, null).contains("Logged in with scope openid."));
		assertTrue(client.fetch(base + "login?state=" + state, null).contains("You are logged in as idp/alice, member of idp/admins,idp/staff."));
		assertTrue(client.cookie.startsWith("OAUTH_SESSION_ID="));
	}

	@Test
	void startWithAnUnknownOrMissingDomainIsABadRequest() throws Exception {
		String base = "http://localhost:" + host.getPort() + "/oauth-login/";
		String state = find("state=([0-9a-f]+)", client.fetch(base + "login", null));
		for (String query : new String[] { "domain=nope&state=" + state, "state=" + state })
			assertEquals(400, ((HttpURLConnection) new URL(base + "start?" + query).openConnection()).getResponseCode(), query);
	}

	@Test
	void aFailedTokenRequestEndsTheWaitingLoginWithAnError() throws Exception {
		String base = "http://localhost:" + host.getPort() + "/oauth-login/";
		var client = new WebClient();
		for (String domain : new String[] { "down", "notoken" }) {
			String state = find("state=([0-9a-f]+)", client.fetch(base + "login", null));
			client.fetch(base + "start?domain=" + domain + "&state=" + state, null);
			assertEquals(200, ((HttpURLConnection) new URL(base + "auth?code=c&state=" + state).openConnection()).getResponseCode(), domain);
			assertTrue(client.fetch(base + "login?state=" + state, null).contains("name=\"status\" value=\"403\""), domain);
		}
	}

	@Test
	void onlyAStylesheetOfThisHostIsLinked() throws Exception {
		String base = "http://localhost:" + host.getPort() + "/oauth-login/";
		var client = new WebClient();
		assertTrue(client.fetch(base + "login?css=http://elsewhere.test/login.css", null).contains("href=\"oauth-login.css\""));
		assertTrue(client.fetch(base + "login?css=style/login.css", null).contains("href=\"style/login.css\""));
	}

	@Test
	void robotDomainSuppliesClientCredentialsTokens() throws Exception {
		@SuppressWarnings("unchecked")
		Supplier<OAuthCredentials> robot = host.getService(ServiceRegistry.class).get().getService("oauth.robot.token.robot", Supplier.class).get();
		String token = robot.get().getBearerToken();
		var conn = (HttpURLConnection) new URL(provider.getIssuer() + "/userinfo").openConnection();
		conn.setRequestProperty("Authorization", "Bearer " + token);
		try (InputStream in = conn.getInputStream()) {
			assertEquals("{\"sub\":\"robot-app\"}", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		assertEquals(token, robot.get().getBearerToken());
	}
}
