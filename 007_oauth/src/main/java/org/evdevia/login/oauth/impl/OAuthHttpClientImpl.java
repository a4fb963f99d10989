/*
 * Sends this module's OAuth HTTP calls through one shared java.net.http client, with a 30-second
 * timeout on every request built here. Configuration maps, string maps and JWK key lists are
 * fetched by GET and parsed only on status 200. Logout sends a bearer-authorised request and only
 * logs the reply. The authorization-code, refresh, client-credentials and password grants each
 * fill a TokenRequest and pass it to requestTokenInternal, which form-encodes it, POSTs it, turns
 * a 400 reply into a thrown OAuthTokenErrorResponse and parses a 200 reply using the shared clock.
 */
package org.evdevia.login.oauth.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Duration;
import java.util.Base64;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.evdevia.login.jbo.jwt.JWKPubKey;
import org.evdevia.login.jbo.jwt.JWKeyParser;
import org.evdevia.login.oauth.ConfigOptions;
import org.evdevia.login.oauth.JsonConfigParser;
import org.evdevia.login.oauth.OAuthHttpClient;
import org.evdevia.login.oauth.OAuthTokenErrorResponse;
import org.evdevia.login.oauth.OAuthTokenResponse;
import org.evdevia.login.oauth.OAuthTokenResponseParser;
import org.evdevia.login.oauth.RobotGrantType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OAuthHttpClientImpl implements OAuthHttpClient {
	private static final Logger log = LoggerFactory.getLogger(OAuthHttpClientImpl.class);

	/**
	 * Read each time a request is built, so every request in this class gets the same 30-second
	 * limit set in the constructor.
	 */
	private Duration timeout;

	/**
	 * Shared by all requests of this instance; shutdown sets it to null.
	 */
	private HttpClient client;

	public OAuthHttpClientImpl() {
		client = HttpClient.newHttpClient();
		timeout = Duration.ofSeconds(30);
	}

	/**
	 * Blocks until the response headers arrive and hands the body back as an open stream that the
	 * caller must close. An interrupt becomes InterruptedIOException, so callers only deal with
	 * IOException. Being protected, it can be overridden to supply responses without a network.
	 */
	protected HttpResponse<InputStream> performRequest(HttpRequest req) throws IOException {
		try {
			return client.send(req, HttpResponse.BodyHandlers.ofInputStream());
		} catch (InterruptedException e) {
			throw new InterruptedIOException("Request to [" + req.uri() + "] has been interrupted");
		}
	}

	@Override
	public Map<String, Object> loadConfiguration(URI url) throws IOException {
		final HttpRequest req = HttpRequest.newBuilder(url).timeout(timeout).header("Accept", "application/json").build();
		log.info("Fetching configuration from url [{}]...", url);
		final HttpResponse<InputStream> resp = performRequest(req);
		// try-with-resources closes the body stream on every path, including the IOException
		// thrown for a bad status.
		try (InputStream is = resp.body()) {
			final int statusCode = resp.statusCode();
			// Only 200 is accepted; any other status, even another 2xx, becomes an IOException
			// before the body is parsed.
			if (statusCode != 200) {
				throw new IOException("HTTP error [" + statusCode + "] fetching configuration from URL [" + url + "].");
			}

			final Map<String, Object> ret = JsonConfigParser.parseConfig(is);
			// At debug level the whole parsed map is logged; otherwise only its size is.
			if (log.isDebugEnabled()) {
				log.debug("Successfully fetched configuration [{}] from URL [{}].", ret, url);
			} else {
				log.info("Successfully fetched [{}] configuration properties from URL [{}].", ret.size(), url);
			}
			return ret;
		}
	}

	@Override
	public Map<String, Object> loadStringMap(URI url, String bearerToken) throws IOException {
		final HttpRequest.Builder builder = HttpRequest.newBuilder(url).timeout(timeout).header("Accept", "application/json");
		// With a null token no Authorization header is sent and the request goes out without
		// credentials.
		if (bearerToken != null) {
			builder.header("Authorization", "Bearer " + bearerToken);
		}
		final HttpRequest req = builder.build();
		log.info("Fetching string map from url [{}]...", url);
		final HttpResponse<InputStream> resp = performRequest(req);
		try (InputStream is = resp.body()) {
			final int statusCode = resp.statusCode();
			if (statusCode != 200) {
				throw new IOException("HTTP error [" + statusCode + "] fetching string map from URL [" + url + "].");
			}

			final Map<String, Object> ret = JsonConfigParser.parseStringMap(is);
			if (log.isDebugEnabled()) {
				log.debug("Successfully fetched string map [{}] from URL [{}].", ret, url);
			} else {
				log.info("Successfully fetched [{}] string map entries from URL [{}].", ret.size(), url);
			}
			return ret;
		}
	}
	@Override
	public void logout(URI url, String bearerToken) throws IOException {
		final HttpRequest req = HttpRequest.newBuilder(url).timeout(timeout).header("Accept", "application/json").header("Authorization", 
			"Bearer " + bearerToken
			).build();
		log.info("Logging out by url [{}]...", url);
		final HttpResponse<InputStream> resp = performRequest(req);
		try (InputStream is = resp.body(); InputStreamReader reader = new InputStreamReader(is, "UTF-8")) {
			char[] buf = new char[256];
			// Reads at most 253 characters, keeping three slots of the 256-char buffer free for a
			// "..." marker.
			int n = reader.read(buf, 0, 253);
			String answer;
			// A negative count means the body ended before any character, which is logged as
			// "--empty--".
			if (n < 0) {
				answer = "--empty--";
			} else {
				// "..." is added only when 253 characters were read and one more can be read. A
				// 300-char reply logs 253 characters plus "..." (n = 256). A reply of exactly 253
				// characters gets no dots, because the extra read returns -1.
				if (n == 253 && reader.read() >= 0) {
					buf[253] = '.'; buf[254] = '.'; buf[255] = '.';
					n = 256;
				}
				answer = new String(buf, 0, n);
			}
			log.info("Logout from [{}] returned code [{}] with answer [{}].", url, resp.statusCode(), answer);
		}
	}

	@Override
	public List<JWKPubKey> loadPublicKeys(URI url) throws IOException {
		// Fetch public keys via JWK.
		final HttpRequest req = HttpRequest.newBuilder(url).timeout(timeout).header("Accept", "application/json").build();
		log.info("Fetching JWK public keys from url [{}]...", url);
		final HttpResponse<InputStream> resp = performRequest(req);
		try (InputStream is = resp.body()) {
			final int statusCode = resp.statusCode();
			if (statusCode != 200) {
				throw new IOException("HTTP error [" + statusCode + "] fetching JWK public keys from URL [" + url + "].");
			}

			final List<JWKPubKey> ret = JWKeyParser.parsePubKeyList(is);
			if (log.isDebugEnabled()) {
				log.debug("Successfully fetched JWK public keys [{}] from URL [{}].", ret, url);
			} else {
				log.info("Successfully fetched [{}] JWK public keys from URL [{}].", ret.size(), url);
			}
			return ret;
		}
	}

	/**
	 * Builds an HTTP Basic header from "user:password" encoded as UTF-8 and then Base64. For
	 * example, user "a" and password "b" give "a:b" and then "Basic YTpi". A colon in the user
	 * name is rejected because the first colon separates user from password.
	 */
	private static String formatBasicAuthHeader(PasswordAuthentication clientCredentials) {
		char[] password = clientCredentials.getPassword();
		String passwordString = String.valueOf(password);
		final String userString = clientCredentials.getUserName();

		if (userString.indexOf(':') >= 0) {
			throw new IllegalArgumentException("Basic auth user [" + userString + "] contains a colon.");
		}
		final String combined = userString + ":" + passwordString;
		final String encoded = Base64.getEncoder().encodeToString(combined.getBytes(StandardCharsets.UTF_8));
		final String header = "Basic " + encoded;
		return header;
	}
	
	/**
	 * Mutable builder for one token request. Each setter returns this so calls can be chained.
	 * additionalParameters starts as an empty HashMap, so additionalParameter can be called at
	 * once, and its entries come out in no fixed order.
	 */
	private static class TokenRequest {
		private URI url;
		private String redirectUri;
		private String state;
		private String scope;
		private PasswordAuthentication clientCredentials;
		private String grantType;
		private String codeKey;
		private String code;
		private Map<String, String> additionalParameters;
		private EnumSet<ConfigOptions> options;

		TokenRequest() {
			additionalParameters = new HashMap<>();
		}

		public URI getUrl() {
			return url;
		}

		public TokenRequest url(URI _url) {
			this.url = _url;
			return this;
		}

		public String getRedirectUri() {
			return redirectUri;
		}

		public TokenRequest redirectUri(String _redirectUri) {
			this.redirectUri = _redirectUri;
			return this;
		}

		public String getState() {
			return state;
		}

		public TokenRequest state(String _state) {
			this.state = _state;
			return this;
		}

		public String getScope() {
			return scope;
		}

		public TokenRequest scope(String _scope) {
			this.scope = _scope;
			return this;
		}

		public PasswordAuthentication getClientCredentials() {
			return clientCredentials;
		}

		public TokenRequest clientCredentials(PasswordAuthentication _clientCredentials) {
			this.clientCredentials = _clientCredentials;
			return this;
		}

		public String getGrantType() {
			return grantType;
		}

		public TokenRequest grantType(String _grantType) {
			this.grantType = _grantType;
			return this;
		}

		public String getCodeKey() {
			return codeKey;
		}

		public TokenRequest codeKey(String _codeKey) {
			this.codeKey = _codeKey;
			return this;
		}

		public String getCode() {
			return code;
		}

		public TokenRequest code(String _code) {
			this.code = _code;
			return this;
		}

		public Map<String, String> getAdditionalParameters() {
			return additionalParameters;
		}

		public TokenRequest additionalParameter(String key, String value) {
			this.additionalParameters.put(key, value);
			return this;
		}

		public EnumSet<ConfigOptions> getOptions() {
			return options;
		}

		public TokenRequest options(EnumSet<ConfigOptions> _options) {
			this.options = _options;
			return this;
		}

	}

	/**
	 * Joins form fields with "&", adding it only when the builder already holds text, so the first
	 * field has no leading separator. Only the value is URL-encoded (UTF-8). For example, "scope"
	 * and "openid profile" append "scope=openid+profile". Callers test optional values for null
	 * before calling.
	 */
	protected static void appendParam(final StringBuilder sb, String key, String value) {
		if (sb.length() > 0) {
			sb.append("&");
		}
		sb.append(key);
		sb.append("=");
		sb.append(URLEncoder.encode(value, StandardCharsets.UTF_8));
	}

	/**
	 * Turns a TokenRequest into one form-encoded POST and returns the parsed token. A 400 reply is
	 * parsed and thrown as OAuthTokenErrorResponse; any other non-200 status throws IOException.
	 */
	private OAuthTokenResponse requestTokenInternal(TokenRequest params) throws IOException, OAuthTokenErrorResponse {
		final URI url = params.getUrl();
		PasswordAuthentication clientCredentials = params.getClientCredentials();
		final String grantType = params.getGrantType();
		final String scope = params.getScope();
		final String state = params.getState();

		final StringBuilder formData = new StringBuilder();
		// The options set must not be null, because contains is called on it directly. Its
		// basicAuthCredentials flag decides where the client credentials go.
		boolean useBasicAuth = params.getOptions().contains(ConfigOptions.basicAuthCredentials);

		if (log.isDebugEnabled()) {
			log.debug("Using options = {} in requestTokenInternal", params.getOptions());
		}

		// Without basic auth, the client id and secret travel as body fields; client_secret is
		// left out when the password is null.
		if (!useBasicAuth) {
			if (log.isDebugEnabled()) {
				log.debug("Sending client credentials using body form parameters.");
			}
			appendParam(formData, "client_id", clientCredentials.getUserName());
			if (clientCredentials.getPassword() != null) {
				appendParam(formData, "client_secret", new String(clientCredentials.getPassword()));
			}
		}
		// Field order in the body: client credentials, grant_type, scope, redirect_uri, the
		// additional parameters, then state.
		appendParam(formData, "grant_type", grantType);
		if (scope != null) {
			appendParam(formData, "scope", scope);
		}
		if (params.getRedirectUri() != null) {
			appendParam(formData, "redirect_uri", params.getRedirectUri());
		}
		for (Map.Entry<String, String> e: params.getAdditionalParameters().entrySet()) {
			appendParam(formData, e.getKey(), e.getValue());
		}
		if (state != null) {
			appendParam(formData, "state", state);
		}

		final HttpRequest.Builder builder = HttpRequest.newBuilder(url).POST(HttpRequest.BodyPublishers.ofString(formData.toString())).timeout(timeout)
			.header("Accept", "application/json").header("Content-Type", "application/x-www-form-urlencoded");
		// With basic auth the credentials go only in the header and never into the body.
		if (useBasicAuth) {
			if (log.isDebugEnabled()) {
				log.debug("Sending client credentials using basic auth.");
			}
			builder.header("Authorization", formatBasicAuthHeader(clientCredentials));
		}

		log.info("Requesting OAuth token from url [{}]...", url);
		// The regex masks client_secret and password only where they start a field. For example,
		// "client_id=x&client_secret=s&password=p" is logged as
		// "client_id=x&client_secret=***&password=***".
		if (log.isDebugEnabled()) {
			// mask secrets before logging the form data
			log.debug("OAuth token request parameters are [{}].",
					formData.toString().replaceAll("(^|&)(client_secret|password)=[^&]*", "$1$2=***"));
		}
		final HttpResponse<InputStream> resp = performRequest(builder.build());
		try (InputStream is = resp.body()) {
			final int statusCode = resp.statusCode();
			if (log.isDebugEnabled()) {
				log.debug("Received response to [{}] with HTTP status [{}].", url, statusCode);
			}
			if (statusCode != 200) {
				// The 400 body is parsed into an OAuthTokenErrorResponse, which is itself an
				// exception and is thrown as is.
				if (statusCode == 400) {
					final OAuthTokenErrorResponse ret = OAuthTokenResponseParser.parseErrorResponse(is);
					log.error("OAuth token request from URL [{}] failed with error [{}].", url, ret.getMessage());
					throw ret;
				}
				throw new IOException("HTTP error [" + statusCode + "] fetching OAuth token from URL [" + url + "].");
			}

			try {
				// The redirect URI and state from the request, with the shared clock, are passed
				// to the parser. A parse that yields an OAuth error is logged and rethrown.
				final OAuthTokenResponse ret = OAuthTokenResponseParser.parseResponse(is, params.getRedirectUri(), state, null, clock);
				if (log.isDebugEnabled()) {
					log.debug("Successfully fetched OAuth token [{}] from URL [{}].", ret, url);
				} else {
					log.info("Successfully fetched OAuth token from URL [{}].", url);
				}
				return ret;
			} catch (OAuthTokenErrorResponse e) {
				log.error("OAuth token request from URL [{}] failed with error [{}].", url, e.getMessage());
				throw e;
			}
		}
	}

	@Override
	public OAuthTokenResponse requestToken(URI url, String redirectUri, String state, String scope, PasswordAuthentication clientCredentials,
			String authCode, EnumSet<ConfigOptions> options) throws IOException, OAuthTokenErrorResponse {
		// Authorization-code grant: the code is sent as the "code" field.
		return requestTokenInternal(new TokenRequest().url(url).redirectUri(redirectUri).state(state).scope(scope).clientCredentials(clientCredentials)
				.grantType("authorization_code").additionalParameter("code", authCode).options(options));
	}

	@Override
	public OAuthTokenResponse refreshToken(URI url, String redirectUri, String state, String scope, PasswordAuthentication clientCredentials,
			String refreshToken, EnumSet<ConfigOptions> options) throws IOException, OAuthTokenErrorResponse {
		// Refresh grant: the refresh token is sent as the "refresh_token" field.
		final OAuthTokenResponse resp = requestTokenInternal(new TokenRequest().url(url).redirectUri(redirectUri).state(state).scope(scope)
				.clientCredentials(clientCredentials).grantType("refresh_token").additionalParameter("refresh_token", refreshToken).options(options));
		// If the server sends no new refresh token, the response is rebuilt with the one just
		// used, so the caller still holds a refresh token for next time.
		if (resp.getRefreshToken() == null) {
			return new OAuthTokenResponse(resp.getAccessToken(), resp.getTokenType(), resp.getExpiresIn(), resp.getScope(), refreshToken, resp.getIdToken(),
					resp.getRedirectUri(), resp.getState(), clock);
		}
		return resp;
	}

	@Override
	public OAuthTokenResponse requestRobotToken(URI url, String scope, PasswordAuthentication clientCredentials, EnumSet<ConfigOptions> options)
			throws IOException, OAuthTokenErrorResponse {
		// Client-credentials grant: only scope and client credentials are sent, with no redirect
		// URI or state.
		RobotGrantType grantType = RobotGrantType.client_credentials;
		TokenRequest basicRequest = new TokenRequest().url(url).scope(scope).clientCredentials(clientCredentials).grantType(grantType.toString())
				.options(options);
		return requestTokenInternal(basicRequest);
	}

	@Override
	public OAuthTokenResponse requestPasswordFlowToken(URI url, String scope, PasswordAuthentication clientCredentials,
			PasswordAuthentication resourceOwnerCredentials, EnumSet<ConfigOptions> options) throws IOException, OAuthTokenErrorResponse {
		RobotGrantType grantType = RobotGrantType.password;
		// Password grant: the resource owner's name and password go as "username" and "password"
		// fields, and the debug log masks the password.
		TokenRequest basicRequest = new TokenRequest().url(url).scope(scope).clientCredentials(clientCredentials).grantType(grantType.toString())
				.options(options).additionalParameter("username", resourceOwnerCredentials.getUserName())
				.additionalParameter("password", new String(resourceOwnerCredentials.getPassword()));
		return requestTokenInternal(basicRequest);
	}

	/**
	 * Passed to the token parser and to rebuilt refresh responses; setClock replaces it for later
	 * requests.
	 */
	private Clock clock = Clock.systemDefaultZone();

	public void setClock(Clock clock) {
		this.clock = clock;
	}

	/**
	 * Drops the HTTP client, so any request method called afterwards fails when performRequest
	 * uses the null client.
	 */
	public void shutdown() {
		client = null;
	}
}
