/*
 * Enum of two attestation kinds, with no fields or behaviour.
 */
package org.evdevia.login.jbo.u2f;

public enum AttestationType {
  CERTIFICATE,
  SELF
}
