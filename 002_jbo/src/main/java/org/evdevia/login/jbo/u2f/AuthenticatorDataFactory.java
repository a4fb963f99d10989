package org.evdevia.login.jbo.u2f;

/**
 * Contract for turning raw authenticator data bytes into an AuthenticatorData object.
 */
public interface AuthenticatorDataFactory {
  AuthenticatorData getAuthenticatorData(final byte[] authData) throws Exception;
}
