package org.evdevia.login.jbo.u2f;

import java.util.Map;

import org.evdevia.login.jbo.common.PubKeyInfo;

/**
 * What an attestation certificate (or, for self attestation, the credential) tells: the values
 * of the FIDO extensions by OID, and the public key.
 */
public class AttestationCertInfo {
	private final Map<String, Object> extensionValues;
	private final PubKeyInfo pubKeyInfo;

	public AttestationCertInfo(Map<String, Object> extensionValues, PubKeyInfo pubKeyInfo) {
		this.extensionValues = extensionValues;
		this.pubKeyInfo = pubKeyInfo;
	}

	public Map<String, Object> getExtensionValues() {
		return extensionValues;
	}

	public PubKeyInfo getPubKeyInfo() {
		return pubKeyInfo;
	}

	@Override
	public String toString() {
		return "AttestationCertInfo [extensionValues=" + extensionValues.keySet() + ", pubKeyInfo=" + pubKeyInfo + "]";
	}
}
