package org.evdevia.login.jbo.u2f;

import java.util.Arrays;
import java.util.Objects;

/**
 * Selects a device by the value of one extension of its attestation certificate: bytes (from
 * hex), an integer or a string, compared with what the certificate carries under that OID.
 */
public class X509DeviceSelector extends DeviceSelector {
	private final String oid;
	private final Object value;

	public X509DeviceSelector(String oid, Object value) {
		this.oid = oid;
		this.value = value;
	}

	@Override
	public boolean matches(AttestationCertInfo attestationCertInfo) {
		Object actual = attestationCertInfo.getExtensionValues().get(oid);
		if (value instanceof byte[] && actual instanceof byte[])
			return Arrays.equals((byte[]) value, (byte[]) actual);
		return actual != null && Objects.equals(value, actual);
	}

	@Override
	public String getType() {
		return "x509Extension";
	}
}
