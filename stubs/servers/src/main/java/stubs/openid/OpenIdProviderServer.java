package stubs.openid;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;

import stubs.common.StandInServer;

/**
 * Stand-in for an OpenID Connect provider on localhost (issuer http://localhost:PORT): discovery
 * document, JWKS with an RSA key made at start, an authorization endpoint whose form checks the
 * users of the settings, a token endpoint (authorization_code, client_credentials, password,
 * refresh_token) issuing RS256 ID tokens, and user info. Settings: client.ID=SECRET,
 * user.NAME.password, .name, .mail, .groups (comma-separated).
 */
public class OpenIdProviderServer extends StandInServer {
	private static final Base64.Encoder B64 = Base64.getUrlEncoder().withoutPadding();

	private final Properties settings;
	private final String issuer;
	private final KeyPair key;
	private final Gson gson = new Gson();
	private final SecureRandom random = new SecureRandom();
	/** Code or token: the request it was issued for (client_id, user, redirect_uri, scope). */
	private final Map<String, Map<String, String>> codes = new ConcurrentHashMap<>();
	private final Map<String, Map<String, String>> accessTokens = new ConcurrentHashMap<>();
	private final Map<String, Map<String, String>> refreshTokens = new ConcurrentHashMap<>();

	public OpenIdProviderServer(int port, Properties settings) throws IOException, GeneralSecurityException {
		super(port, "/");
		this.settings = settings;
		this.issuer = "http://localhost:" + getPort();
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		this.key = kpg.generateKeyPair();
		start();
	}

	public String getIssuer() {
		return issuer;
	}

	@Override
	protected void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
		if ("POST".equals(exchange.getRequestMethod()))
			params.putAll(parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		try {
			switch (exchange.getRequestURI().getPath()) {
			case "/.well-known/openid-configuration" -> json(exchange, 200, Map.of("issuer", issuer, "authorization_endpoint", issuer + "/authorize",
					"token_endpoint", issuer + "/token", "userinfo_endpoint", issuer + "/userinfo", "jwks_uri", issuer + "/jwks",
					"id_token_signing_alg_values_supported", List.of("RS256"), "response_types_supported", List.of("code")));
			case "/jwks" -> {
				RSAPublicKey pub = (RSAPublicKey) key.getPublic();
				json(exchange, 200, Map.of("keys", List.of(Map.of("kid", "key-1", "kty", "RSA", "alg", "RS256", "use", "sig",
						"n", B64.encodeToString(unsigned(pub.getModulus())), "e", B64.encodeToString(unsigned(pub.getPublicExponent()))))));
			}
			case "/authorize" -> authorize(exchange, params);
			case "/token" -> token(exchange, params);
			case "/userinfo" -> {
				String auth = exchange.getRequestHeaders().getFirst("Authorization");
				Map<String, String> grant = auth == null ? null : accessTokens.get(auth.replaceFirst("(?i)^Bearer ", ""));
				if (grant == null)
					json(exchange, 401, Map.of("error", "invalid_token"));
				else
					json(exchange, 200, claims(grant));
			}
			default -> reply(exchange, 404, "text/plain", "not found");
			}
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	/** GET shows the login form; its POST checks the user and redirects back with a code. */
	private void authorize(HttpExchange exchange, Map<String, String> params) throws IOException {
		String clientId = params.get("client_id");
		String redirectUri = params.get("redirect_uri");
		if (clientId == null || settings.getProperty("client." + clientId) == null || redirectUri == null) {
			reply(exchange, 400, "text/plain", "unknown client or missing redirect_uri");
			return;
		}
		String user = params.get("username");
		String password = settings.getProperty("user." + user + ".password");
		if ("POST".equals(exchange.getRequestMethod()) && password != null && password.equals(params.get("password"))) {
			String code = newToken();
			codes.put(code, Map.of("client_id", clientId, "user", user, "redirect_uri", redirectUri, "scope", params.getOrDefault("scope", "openid")));
			String location = redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + code + "&state="
					+ URLEncoder.encode(params.getOrDefault("state", ""), StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Location", location);
			reply(exchange, 302, "text/plain", location);
			return;
		}
		StringBuilder form = new StringBuilder("<!DOCTYPE html>\n<html><body><form method=\"post\" action=\"/authorize\">");
		for (String name : List.of("client_id", "redirect_uri", "state", "scope", "response_type"))
			if (params.get(name) != null)
				form.append("<input type=\"hidden\" name=\"").append(name).append("\" value=\"").append(params.get(name).replace("\"", "&quot;")).append("\"/>");
		form.append("<input name=\"username\"/><input name=\"password\" type=\"password\"/><input type=\"submit\"/></form></body></html>\n");
		reply(exchange, "POST".equals(exchange.getRequestMethod()) ? 401 : 200, "text/html", form.toString());
	}

	private void token(HttpExchange exchange, Map<String, String> params) throws IOException, GeneralSecurityException {
		String clientId = params.get("client_id");
		String secret = params.get("client_secret");
		String basic = exchange.getRequestHeaders().getFirst("Authorization");
		if (basic != null && basic.startsWith("Basic ")) {
			String[] idSecret = new String(Base64.getDecoder().decode(basic.substring(6)), StandardCharsets.UTF_8).split(":", 2);
			clientId = URLDecoder.decode(idSecret[0], StandardCharsets.UTF_8);
			secret = idSecret.length > 1 ? URLDecoder.decode(idSecret[1], StandardCharsets.UTF_8) : null;
		}
		if (clientId == null || secret == null || !secret.equals(settings.getProperty("client." + clientId))) {
			json(exchange, 401, Map.of("error", "invalid_client"));
			return;
		}
		Map<String, String> grant;
		switch (String.valueOf(params.get("grant_type"))) {
		case "authorization_code" -> {
			grant = codes.remove(String.valueOf(params.get("code")));
			if (grant != null && !(grant.get("client_id").equals(clientId) && grant.get("redirect_uri").equals(params.get("redirect_uri"))))
				grant = null;
		}
		case "refresh_token" -> grant = refreshTokens.get(String.valueOf(params.get("refresh_token")));
		case "password" -> {
			String password = settings.getProperty("user." + params.get("username") + ".password");
			grant = password != null && password.equals(params.get("password"))
					? Map.of("client_id", clientId, "user", params.get("username"), "scope", params.getOrDefault("scope", "openid"))
					: null;
		}
		case "client_credentials" -> grant = Map.of("client_id", clientId, "scope", params.getOrDefault("scope", ""));
		default -> {
			json(exchange, 400, Map.of("error", "unsupported_grant_type"));
			return;
		}
		}
		if (grant == null) {
			json(exchange, 400, Map.of("error", "invalid_grant", "error_description", "unknown or used code, token or password"));
			return;
		}
		String accessToken = newToken();
		accessTokens.put(accessToken, grant);
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("access_token", accessToken);
		answer.put("token_type", "Bearer");
		answer.put("expires_in", 3600);
		answer.put("scope", grant.get("scope"));
		if (grant.get("user") != null) {
			String refreshToken = newToken();
			refreshTokens.put(refreshToken, grant);
			answer.put("refresh_token", refreshToken);
			answer.put("id_token", idToken(grant, accessToken));
		}
		json(exchange, 200, answer);
	}

	private Map<String, Object> claims(Map<String, String> grant) {
		Map<String, Object> claims = new LinkedHashMap<>();
		String user = grant.get("user");
		claims.put("sub", user == null ? grant.get("client_id") : user);
		if (user != null) {
			claims.put("preferred_username", user);
			claims.put("name", settings.getProperty("user." + user + ".name", user));
			if (settings.getProperty("user." + user + ".mail") != null)
				claims.put("email", settings.getProperty("user." + user + ".mail"));
			claims.put("groups", Arrays.stream(settings.getProperty("user." + user + ".groups", "").split(",")).map(String::trim)
					.filter(g -> !g.isEmpty()).toList());
		}
		return claims;
	}

	/** An RS256 ID token for the grant's user, with at_hash of the access token. */
	private String idToken(Map<String, String> grant, String accessToken) throws GeneralSecurityException {
		long now = System.currentTimeMillis() / 1000;
		Map<String, Object> claims = new LinkedHashMap<>(claims(grant));
		claims.put("iss", issuer);
		claims.put("aud", grant.get("client_id"));
		claims.put("iat", now);
		claims.put("exp", now + 3600);
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(accessToken.getBytes(StandardCharsets.US_ASCII));
		claims.put("at_hash", B64.encodeToString(Arrays.copyOf(digest, 16)));
		String payload = B64.encodeToString(gson.toJson(Map.of("typ", "JWT", "alg", "RS256", "kid", "key-1")).getBytes(StandardCharsets.UTF_8))
				+ "." + B64.encodeToString(gson.toJson(claims).getBytes(StandardCharsets.UTF_8));
		Signature sig = Signature.getInstance("SHA256withRSA");
		sig.initSign(key.getPrivate());
		sig.update(payload.getBytes(StandardCharsets.US_ASCII));
		return payload + "." + B64.encodeToString(sig.sign());
	}

	private String newToken() {
		byte[] bytes = new byte[24];
		random.nextBytes(bytes);
		return B64.encodeToString(bytes);
	}

	private static byte[] unsigned(BigInteger n) {
		byte[] b = n.toByteArray();
		return b[0] == 0 ? Arrays.copyOfRange(b, 1, b.length) : b;
	}

	private void json(HttpExchange exchange, int status, Object body) throws IOException {
		reply(exchange, status, "application/json", gson.toJson(body));
	}

	/** Starts the server: OpenIdProviderServer PORT SETTINGS.properties */
	public static void main(String[] args) throws Exception {
		var server = new OpenIdProviderServer(Integer.parseInt(args[0]), loadSettings(args[1]));
		System.out.println("OpenID provider " + server.getIssuer());
	}
}
