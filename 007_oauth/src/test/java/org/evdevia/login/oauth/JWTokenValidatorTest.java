/*
 * Starts a local OpenID provider server with two clients and one user, fetches tokens through its
 * password grant, and checks them with JWTokenValidator against a DomainManager set up for one
 * client ID. The first test covers a matching token, a token issued to the other client, and a
 * token whose signature was altered. The second test starts a new provider on the same port and
 * moves a clock forward so that the domain loads the configuration again. Each test stops its
 * servers in a finally block.
 */
package org.evdevia.login.oauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Properties;

import org.evdevia.login.oauth.i18n.OAuthMessages;
import org.evdevia.login.oauth.impl.JWTokenValidator;
import org.evdevia.login.oauth.impl.OAuthHttpClientImpl;
import org.evdevia.util.aop.i18n.Messages;
import org.junit.jupiter.api.Test;

import stubs.openid.OpenIdProviderServer;

/** ID tokens of the OpenID provider stand-in, checked as a domain of the given client sees them. */
class JWTokenValidatorTest {
	private static final Messages I18N = OAuthMessages.getMessages(Locale.ENGLISH);

	/**
	 * Runs ahead of system time by offset, so a test can make time-based expiry happen without
	 * waiting; the zone is ignored.
	 */
	private static final class MovableClock extends Clock {
		private Duration offset = Duration.ZERO;

		@Override
		public ZoneId getZone() {
			return ZoneId.systemDefault();
		}

		@Override
		public Clock withZone(ZoneId zone) {
			return this;
		}

		@Override
		public Instant instant() {
			return Instant.now().plus(offset);
		}
	}

	/**
	 * The properties define clients login-app and other-app with their secrets, and user alice
	 * with password alicepw in group admins.
	 */
	private static OpenIdProviderServer provider(int port) throws Exception {
		var settings = new Properties();
		settings.setProperty("client.login-app", "login-secret");
		settings.setProperty("client.other-app", "other-secret");
		settings.setProperty("user.alice.password", "alicepw");
		settings.setProperty("user.alice.groups", "admins");
		return new OpenIdProviderServer(port, settings);
	}

	/** A password-grant token response of the provider, read by the module's own parser. */
	private static OAuthTokenResponse tokens(OpenIdProviderServer provider, String clientId, String secret) throws Exception {
		var conn = (HttpURLConnection) new URL(provider.getIssuer() + "/token").openConnection();
		conn.setDoOutput(true);
		try (OutputStream out = conn.getOutputStream()) {
			// A form-encoded password grant for alice with scope openid; the client ID chosen here
			// decides which audience the tests expect in the ID token.
			out.write(("grant_type=password&username=alice&password=alicepw&scope=openid&client_id=" + clientId + "&client_secret=" + secret)
					.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = conn.getInputStream()) {
			return OAuthTokenResponseParser.parseResponse(in, null, null, null, Clock.systemUTC());
		}
	}

	private static DomainManager domain(OpenIdProviderServer provider, String clientId, Clock clock) {
		// Most settings stay null and no ConfigOptions are set; the client ID given here is the
		// one the token's audience must match.
		var config = new DomainConfig("idp", "IdP", null, null, null, URI.create(provider.getIssuer() + "/.well-known/openid-configuration"),
				null, new PasswordAuthentication(clientId, "x".toCharArray()), "openid", null, null, null, null,
				EnumSet.noneOf(ConfigOptions.class), null, null, null, null, null);
		return new DomainManager(config, clock, new OAuthHttpClientImpl(), new JWTokenValidator());
	}

	private static String error(DomainManager domain, OAuthTokenResponse response) {
		// Gives the i18n key of the refusal and fails the test if validation succeeds.
		return assertThrows(OAuthTokenErrorResponse.class, () -> new JWTokenValidator().validateToken(domain, response, I18N)).getError();
	}

	@Test
	void signedTokenOfTheClientPassesAndBadSignatureOrOtherAudienceIsRefused() throws Exception {
		var provider = provider(0);
		try {
			OAuthTokenResponse response = tokens(provider, "login-app", "login-secret");
			DomainManager domain = domain(provider, "login-app", Clock.systemUTC());
			assertEquals("alice", new JWTokenValidator().validateToken(domain, response, I18N).getClaimSet().getSubject());

			// A token fetched by other-app names that client as audience, so login-app's domain
			// refuses it.
			assertEquals("openid-token-invalid-audience", error(domain, tokens(provider, "other-app", "other-secret")));
			String idToken = response.getIdToken();
			// Swaps the first signature character between A and B, so the header and claims stay
			// intact and only the signature check can fail; for example, a signature starting "Aq"
			// becomes "Bq".
			String forged = idToken.substring(0, idToken.lastIndexOf('.') + 1) + (idToken.charAt(idToken.lastIndexOf('.') + 1) == 'A' ? "B" : "A") + idToken.substring(idToken.lastIndexOf('.') + 2);
			assertEquals("openid-token-validation-failed", error(domain, new OAuthTokenResponse(response.getAccessToken(), "Bearer", null,
					"openid", null, forged, null, null, Clock.systemUTC())));
		} finally {
			provider.stop();
		}
	}

	@Test
	void providerKeysAreReloadedWhenTheConfigurationExpires() throws Exception {
		var first = provider(0);
		// Kept so the second server listens where the domain's discovery URI still points.
		int port = first.getPort();
		var clock = new MovableClock();
		DomainManager domain = domain(first, "login-app", clock);
		// This first validation loads the first provider's configuration and keys into the domain.
		new JWTokenValidator().validateToken(domain, tokens(first, "login-app", "login-secret"), I18N);
		first.stop();
		var second = provider(port);
		try {
			OAuthTokenResponse signedWithNewKey = tokens(second, "login-app", "login-secret");
			// While the cached configuration is still fresh, the domain keeps the first provider's
			// keys, so the new token fails its signature check.
			assertEquals("openid-token-validation-failed", error(domain, signedWithNewKey));
			// Two days ahead is past the cached configuration's expiry, so the next validation
			// fetches the second provider's keys and accepts the token.
			clock.offset = Duration.ofDays(2);
			assertEquals("alice", new JWTokenValidator().validateToken(domain, signedWithNewKey, I18N).getClaimSet().getSubject());
		} finally {
			second.stop();
		}
	}
}
