/*
 * Checks a domain's token response and yields a JWToken or throws OAuthTokenErrorResponse, with a
 * separate method for robot tokens.
 */
package org.evdevia.login.oauth;

import org.evdevia.login.jbo.jwt.JWToken;
import org.evdevia.util.aop.i18n.Messages;

public interface TokenValidator {
	JWToken validateToken(DomainManager dm, OAuthTokenResponse rsp, Messages i18n) throws OAuthTokenErrorResponse;
	JWToken validateRobotToken(DomainManager dm, OAuthTokenResponse rsp, Messages i18n) throws OAuthTokenErrorResponse;
}
