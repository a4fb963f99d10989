/*
 * Contract for checking a PublicKeyCredential and returning its AuthenticatorData.
 */
package org.evdevia.login.jbo.u2f;

public interface AssertionValidator {
  AuthenticatorData validateAssertion(PublicKeyCredential credential) throws Exception;
}
