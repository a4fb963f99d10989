/*
 * Abstract test of whether parsed attestation certificate info matches, plus a type label.
 */
package org.evdevia.login.jbo.u2f;

public abstract class DeviceSelector {
	public abstract boolean matches(AttestationCertInfo attestationCertInfo);
	public abstract String getType();
}
