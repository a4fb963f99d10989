package org.evdevia.login.oauth;

import java.io.IOException;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import org.evdevia.login.jbo.jwt.JWKPubKey;

/**
 * Component encapsulating the remote part of all HTTP calls to the authentication service.
 */
public interface OAuthHttpClient {
	/**
	 * Loads the openid configuration. The returned object can be used to get e.g. the authentication or token URL.
	 * 
	 * @param configUri
	 * The URI of the openid configuration
	 * @return The configuration as a string map
	 * @throws IOException
	 */
	Map<String, Object> loadConfiguration(URI configUri)
		throws IOException;

	/**
	 * Loads a JSON object from some URL as a string map. Parsing strings to URI, Date or timespan must be performed by
	 * the caller.
	 * 
	 * @param uri
	 * @param accessToken
	 * @return a map containing strings as keys
	 * @throws IOException
	 */
	Map<String, Object> loadStringMap(URI uri, String accessToken)
		throws IOException;

	/**
	 * Loads the JWT public keys for validating a returned token.
	 * 
	 * @param configUri
	 * @throws IOException
	 */
	List<JWKPubKey> loadPublicKeys(URI configUri)
		throws IOException;

	/**
	 * Performs the actual request to the token endpoint of the authentication service and retrieves the token if
	 * possible.
	 * 
	 * @param tokenUri
	 * The URI of the token endpoint
	 * @param redirectUri
	 * The redirect_uri parameter that was used for the authorization code request
	 * @param state
	 * The state that was returned in the redirect from the authentication method
	 * @param scope
	 * Optional scope to supply with the token request
	 * @param clientCredentials
	 * @param code
	 * The authentication code obtained from the authentication service after authenticating of the
	 * user (corresponds to a session id). This method is called typically from the
	 * OAuthAuthServlet after the redirect during authentication has been obtained with a
	 * valid authentication code.
	 * @param options
	 * Options of the domain configuration
	 * @return The returned OAuth2 token response
	 * @throws IOException
	 * The token request failed due to communication problems. The caller is still responsible for
	 * handling the <code>state</code> structure and informing the user.
	 * @throws OAuthTokenErrorResponse
	 * If the authentication and/or token requests fail with an OAuth token error. The caller must
	 * lookup the failed request from the given <code>state</code> and report the
	 * <code>OAuthTokenErrorResponse</code> back to the user.
	 */
	OAuthTokenResponse requestToken(URI tokenUri, String redirectUri, String state, String scope,
		PasswordAuthentication clientCredentials, String code, EnumSet<ConfigOptions> options)
		throws IOException, OAuthTokenErrorResponse;

	/**
	 * Refresh a token. To be used with tokens fetched using the code flow. The refresh token issued with the last token
	 * request or refresh is used to get a fresh token before the previously issued one expires.
	 * 
	 * @param tokenUri
	 * The URI of the token endpoint, as returned from the authentication service
	 * @param redirectUri
	 * A redirect URI used during the code flow is sent once more to the token endpoint
	 * @param state
	 * The state that was returned in the redirect from the authentication method
	 * @param scope
	 * Optional scope to supply with the token request
	 * @param clientCredentials
	 * Credentials to log in as client at the token service
	 * @param currentRefreshToken
	 * Refresh token obtained by a previous call to requestToken or refreshToken
	 * @param options
	 * Options of the domain configuration
	 * @return The token response issued from the authentication service
	 * @throws IOException
	 * Communication problems
	 * @throws OAuthTokenErrorResponse
	 * General failure in the token service. Caller must invalidate stored authorization token fetched
	 * previously.
	 */
	OAuthTokenResponse refreshToken(URI tokenUri, String redirectUri, String state, String scope,
		PasswordAuthentication clientCredentials, String currentRefreshToken,
		EnumSet<ConfigOptions> options)
		throws IOException, OAuthTokenErrorResponse;

	/**
	 * Log out client from server. This uses the id_token supplied in earlier token requests rather than the access
	 * token.
	 * 
	 * @param logoutUri
	 * @param idToken
	 * @throws IOException
	 */
	void logout(URI logoutUri, String idToken)
		throws IOException;

	/**
	 * This method represents the OAuth flow "Client Credentials Grant". It makes a request to the token service
	 * without redirect and returns the issued token for the requested scope. This flow is to be used for robots. Note
	 * that this flow does NOT include a refresh token.
	 * 
	 * @param tokenUri
	 * @param scope
	 * Optional scope to supply with the token request
	 * @param clientCredentials
	 * @param options
	 * Options of the domain configuration
	 * @return The issued token response
	 * @throws IOException
	 * @throws OAuthTokenErrorResponse
	 */
	OAuthTokenResponse requestRobotToken(URI tokenUri, String scope, PasswordAuthentication clientCredentials,
		EnumSet<ConfigOptions> options)
		throws IOException, OAuthTokenErrorResponse;

	/**
	 * RFC 6749, 4.3 flow: Resource Owner Password Credentials Grant. Use with caution!
	 * 
	 * @param tokenUri
	 * The URI to the token endpoint of the OAuth authorization server. The token endpoint URI MUST NOT
	 * include a fragment component.
	 * @param scope
	 * Optional scope to supply with the token request
	 * @param clientCredentials
	 * The credentials to log into the authorization server as a client.
	 * @param userCredentials
	 *            The credentials of the user
	 * @param options
	 * Options of the domain configuration
	 * @return Acquired token response containing the token
	 * @throws IOException
	 *             If the flow cannot be performed due to communication problems
	 * @throws OAuthTokenErrorResponse
	 *             If the flow fails because the service would not accept the credentials and issue a token
	 */
	OAuthTokenResponse requestPasswordFlowToken(URI tokenUri, String scope, PasswordAuthentication clientCredentials,
		PasswordAuthentication userCredentials, EnumSet<ConfigOptions> options)
		throws IOException, OAuthTokenErrorResponse;
}
