/*
 * Checks a token from an OAuth token response against the domain's loaded OpenID configuration and
 * key set, and returns the parsed JWToken on success. It validates either the ID token or, in JWT
 * mode, the access token itself. The steps run in a fixed order: parse, issuer, audience, key
 * lookup, allowed algorithm, signature, at_hash and time window. The first failed check is logged
 * and thrown as an OAuthTokenErrorResponse built from a message key and the caller's Messages. The
 * DomainManager must already hold the OpenID configuration and keys, or validation fails.
 */
package org.evdevia.login.oauth.impl;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.time.Clock;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.evdevia.login.jbo.common.Algorithm;
import org.evdevia.login.jbo.common.Helpers;
import org.evdevia.login.jbo.jwt.JWKPubKey;
import org.evdevia.login.jbo.jwt.JWToken;
import org.evdevia.login.jbo.jwt.JWTokenClaims;
import org.evdevia.login.jbo.jwt.JWTokenParser;
import org.evdevia.login.oauth.ConfigOptions;
import org.evdevia.login.oauth.DomainConfig;
import org.evdevia.login.oauth.DomainManager;
import org.evdevia.login.oauth.OAuthTokenErrorResponse;
import org.evdevia.login.oauth.OAuthTokenResponse;
import org.evdevia.login.oauth.TokenValidator;
import org.evdevia.util.aop.i18n.Messages;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JWTokenValidator implements TokenValidator {
	/**
	 * Read only for the nbf/exp checks, so tests can inject a fixed clock through setClock.
	 */
	private Clock clock = Clock.systemDefaultZone();

	public void setClock(Clock clock) {
		this.clock = clock;
	}

	private static final Logger log = LoggerFactory.getLogger(JWTokenValidator.class);

	@Override
	public JWToken validateToken(DomainManager domainManager, OAuthTokenResponse response, Messages i18n) throws OAuthTokenErrorResponse {
		// Both entry points differ only in which credentials' user name is used as the expected
		// audience.
		return validateTokenInternal(domainManager, response, i18n, domainManager.getDomainConfig().getClientCredentials().getUserName(), domainManager.getDomainConfig());
	}

	@Override
	public JWToken validateRobotToken(DomainManager domainManager, OAuthTokenResponse response, Messages i18n) throws OAuthTokenErrorResponse {
		return validateTokenInternal(domainManager, response, i18n, domainManager.getDomainConfig().getRobotCredentials().getUserName(), domainManager.getDomainConfig());
	}

	/**
	 * Renders epoch milliseconds in the system zone for log messages, passing null through for
	 * absent claims.
	 */
	protected static final String formatTimeStamp(Long millis) {
		if ( millis == null ) 
			return null;
		return OffsetDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault()).toString(); 
	}
	
	@SuppressWarnings("unchecked")
	protected JWToken validateTokenInternal(DomainManager domainManager, OAuthTokenResponse response, Messages i18n, String clientId, DomainConfig domainConfig) throws OAuthTokenErrorResponse {
		try {
			// JWT mode is chosen either by the response's token type or by the domain option; it
			// validates the access token and skips the audience and at_hash checks.
			boolean jwt = "jwt".equals(response.getTokenType()) || domainConfig.getOptions().contains(ConfigOptions.jwtAccessToken);
			String idToken = jwt ? response.getAccessToken() : response.getIdToken();
			// A response without the chosen token yields null rather than an error, so callers
			// must handle that case.
			if (idToken == null)
				return null;
			if (log.isDebugEnabled())
				log.debug("Validating {} token.", jwt ? "JWT" : "ID");
			JWToken token = JWTokenParser.parseJWToken(idToken);
			JWTokenClaims claims = token.getClaimSet();
			if (log.isDebugEnabled())
				log.debug("Checking signature on ID Token with issuer [{}] and key ID [{}]...",claims.getIssuer(),token.getKeyId());
			Map<String, Object> openIdConfiguration = domainManager.getOpenIdConfiguration();
			if ( openIdConfiguration == null ) {
				log.error("OpenID configuration of domain ["+domainManager.getDomain()+"] not loaded while validation Open ID token.");
				throw new OAuthTokenErrorResponse("openid-configuration-not-loaded",i18n);
			}
			String domainIssuer = (String) openIdConfiguration.get("issuer");
			if ( domainIssuer == null ) {
				log.error("OpenID configuration of domain ["+domainManager.getDomain()+"] does not contain an [issuer] entry while validation Open ID token.");
				throw new OAuthTokenErrorResponse("openid-configuration-invalid",i18n);
			}
			// Multi-tenant issuers carry a {tenantid} placeholder, filled from the token's tid
			// claim. For example, "x/{tenantid}/y" with tid "t1" becomes "x/t1/y". Without tid,
			// the placeholder stays and the comparison below fails.
			if ( domainIssuer.contains("{tenantid}")) {
				Object tid = claims.getAdditionalClaim("tid");
				if (tid != null) {
					if (log.isDebugEnabled())
						log.debug("Replacing {tenantid} in domain issuer [{}] with tid [{}]", domainIssuer, tid);
					domainIssuer = domainIssuer.replace("{tenantid}", tid.toString());
				}
			}
			if ( log.isDebugEnabled())
				log.debug("Checking domain issuer [{}] against token issuer [{}].",domainIssuer,claims.getIssuer());
			if ( ! domainIssuer.equals(claims.getIssuer()) ) {
				// In JWT mode only, a mismatch with the issuer can still pass if the token matches
				// the configuration's access_token_issuer, which gets the same tenant
				// substitution.
				if ( jwt && openIdConfiguration.get("access_token_issuer") != null ) {
					String tokenIssuer = (String) openIdConfiguration.get("access_token_issuer");
					if ( tokenIssuer.contains("{tenantid}")) {
						Object tid = claims.getAdditionalClaim("tid");
						if (tid != null) {
							if (log.isDebugEnabled())
								log.debug("Replacing {tenantid} in token issuer [{}] with tid [{}]", tokenIssuer, tid);
							tokenIssuer = tokenIssuer.replace("{tenantid}", tid.toString());
						}
					}
					if ( log.isDebugEnabled())
						log.debug("Checking domain access_token_issuer [{}] against token issuer [{}].",tokenIssuer,claims.getIssuer());
					if ( ! tokenIssuer.equals(claims.getIssuer()) ) {
						log.error("Domain access_token_issuer [{}] differs from token issuer [{}] while validation Open ID token.",tokenIssuer,claims.getIssuer());
						throw new OAuthTokenErrorResponse("openid-token-invalid-issuer",i18n);
					}
				} else {
					log.error("Domain issuer [{}] differs from token issuer [{}] while validation Open ID token.",domainIssuer,claims.getIssuer());
					throw new OAuthTokenErrorResponse("openid-token-invalid-issuer",i18n);
				}
			}
			// Audience is checked only for ID tokens; the token's aud list must contain the client
			// or robot id passed in.
			if ( ! jwt ) {
				List<String> audiences = claims.getAudience();
				if ( ! audiences.contains(clientId)) {
					log.error("Domain clientId [{}] is not contained in the token audience [{}] while validating Open ID token.",clientId,audiences);
					throw new OAuthTokenErrorResponse("openid-token-invalid-audience",i18n);
				}
			}
			// Keys are looked up by the token's key id, so a token signed with a key absent from
			// the loaded set is rejected.
			JWKPubKey pubKey = (JWKPubKey) domainManager.getOpenIdKeys().get(token.getKeyId());
			if ( pubKey == null ) 
				throw new OAuthTokenErrorResponse("openid-token-unknown-key",i18n);
			// The token's own alg header is accepted only if the configuration lists it, comparing
			// by its string form. The same list is used in JWT mode too.
			Object algorithmsSupportedObject = openIdConfiguration.get("id_token_signing_alg_values_supported");
			if ( algorithmsSupportedObject == null || ! ( algorithmsSupportedObject instanceof List<?>)) {
				log.error("OpenID configuration of domain ["+domainManager.getDomain()+"] does not contain an [id_token_signing_alg_values_supported] entry of type array while validation Open ID token.");
				throw new OAuthTokenErrorResponse("openid-configuration-invalid",i18n);
			}
			List<String> algorithmsSupported = (List<String>) algorithmsSupportedObject;
			Algorithm selectedAlgorithm = null;
			for ( String rawAlgorithm : algorithmsSupported ) {
				if ( token.getAlgorithm().toString().equals(rawAlgorithm)) {
					selectedAlgorithm = token.getAlgorithm();
					break;
				}
			}
			if ( selectedAlgorithm == null ) {
				log.error("OpenID token algorithm [{}] not contained in [id_token_signing_alg_values_supported] entry of the OpenID configuration of domain [{}].",token.getAlgorithm(),domainManager.getDomain());
				throw new OAuthTokenErrorResponse("openid-token-validation-failed",i18n);
			}
			if (log.isDebugEnabled())
				log.debug("Checking token signature using algorithm [{}].",selectedAlgorithm);
			// Verification runs over the token's signature payload with the JCE algorithm name
			// that matches the selected algorithm.
			Signature signature = Signature.getInstance(selectedAlgorithm.getJceName());
			signature.initVerify(pubKey.getPubKeyInfo().getPublicKey());
			signature.update(token.getSignaturePayload());
			boolean ok = signature.verify(token.getSignature());
			if (ok) {
				if (log.isDebugEnabled())
					log.debug("Successfully checked signature on ID Token with key ID [{}], claims are [{}].",token.getKeyId(),claims);
			} else {
				log.error("OpenID token signature validation failed.");
				throw new OAuthTokenErrorResponse("openid-token-validation-failed",i18n);
			}
			
			// The at_hash check applies only when an ID token was validated and the response also
			// carries an access token.
			String accessToken = jwt ? null : response.getAccessToken();
			if ( accessToken != null ) {
				Object atHash = token.getClaimSet().getAdditionalClaim("at_hash");
				if ( atHash == null ) {
					// A missing at_hash is fatal unless the domain enables
					// lenientAccessTokenCheck.
					if ( ! domainManager.getDomainConfig().getOptions().contains(ConfigOptions.lenientAccessTokenCheck)){
						log.error("OpenID access token validation failed, no [at_hash] given in claims.");
						throw new OAuthTokenErrorResponse("access-token-validation-failed",i18n);
					} else {
						if ( log.isDebugEnabled() ) {
							log.debug("Ignoring missing [at_hash] claim during open ID access token validation, because option [lenientAccessTokenCheck] is given.");
						}
					}
				} else {
					// As OpenID Connect defines at_hash, the access token's ASCII bytes are hashed
					// with the signature algorithm's hash and the left half is kept. With a
					// 32-byte SHA-256 digest, 16 bytes are compared with the decoded claim.
					byte[] raw = accessToken.getBytes("US-ASCII");
					String hashName = selectedAlgorithm.getHashName();
					MessageDigest md = MessageDigest.getInstance(hashName);
					byte[] digest = md.digest(raw);
					byte[] hashArray = Arrays.copyOf(digest, digest.length / 2);
					byte[] atDigestArray = Helpers.parseBase64(atHash.toString());
					if ( ! Arrays.equals(hashArray, atDigestArray)) {
						log.error("OpenID access token validation failed, because [at_hash] value differs from actual acces token hash.");
						throw new OAuthTokenErrorResponse("access-token-validation-failed",i18n);
					} else {
						if ( log.isDebugEnabled() )
							log.debug("Correctly validated access token against [at_hash] open ID access token.");
					}
				}
			}
			// Both claims are optional and are treated as epoch milliseconds. A token is still
			// valid at exactly nbf or exactly exp, because only now < nbf and now > exp are
			// rejected.
			Long nbf = token.getClaimSet().getNotBefore();
			Long exp = token.getClaimSet().getExpiration();
			long now = Instant.now(clock).toEpochMilli();
			if ( nbf != null && now < nbf ) {
				log.error("OpenID access token is not yet valid, nbf claim was [{}].",formatTimeStamp(nbf));
				throw new OAuthTokenErrorResponse("openid-token-not-yet-valid",i18n);
			}
			if ( exp != null && now > exp ) {
				log.error("OpenID access token has expired, exp claim was [{}].",formatTimeStamp(exp));
				throw new OAuthTokenErrorResponse("openid-token-expired",i18n);
			}
			log.info("Correctly validated openID token valid from [{}] to [{}]",formatTimeStamp(nbf),formatTimeStamp(exp));
			return token;
		} catch (RuntimeException | SignatureException | IOException | NoSuchAlgorithmException | InvalidKeyException e) {
			log.error("Error validating OpenID token",e);
			throw new OAuthTokenErrorResponse("openid-token-validation-failed",i18n);
		}
	}
}
