/*
 * Kinds of token: opaque values or JWTs.
 */
package org.evdevia.login.oauth;

public enum TokenType {
	OPAQUE,
	JWT
}
