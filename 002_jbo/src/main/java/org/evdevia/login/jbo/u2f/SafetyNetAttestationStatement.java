/*
 * Holds an android-safetynet attestation statement decoded from its CBOR map. fromCbor splits the
 * JWS in the "response" entry into header, payload and signature. It also keeps the bytes before
 * the last dot as the signed input. The algorithm and certificate chain come from the parsed
 * header, so both are null when no response was present.
 */
package org.evdevia.login.jbo.u2f;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Map;

import org.evdevia.login.jbo.common.Algorithm;
import org.evdevia.login.jbo.common.Helpers;
import org.evdevia.login.jbo.u2f.json.CredentialParser;

public class SafetyNetAttestationStatement extends AttestationStatement {
	public static final String FORMAT = "android-safetynet";

	public static SafetyNetAttestationStatement fromCbor(Map<String, Object> attStmt) throws Exception {
		byte[] signature = null;
		String version = (String) attStmt.get("ver");
		SafetyNetSignatureHeader header = null;
		byte[] signaturePayload = null;
		SafetyNetPayload payload = null;
		
		// Without a "response" entry, every JWS-derived field stays null and only the version is
		// kept.
		byte[] jwsResponseRaw = (byte[]) attStmt.get("response");
		if (jwsResponseRaw != null) {
			int dpos = jwsResponseRaw.length;
			// Scans backwards for the last dot; for "aaa.bbb.ccc" it stops at index 7, so the
			// first 7 bytes "aaa.bbb" become the signed input.
			while (--dpos >= 0 && jwsResponseRaw[dpos] != '.') {}
			if (dpos < 0) {
				throw new IllegalArgumentException("android-safetynet attestation statement [response] contains JWS response without a dot.");
			}
			signaturePayload = Arrays.copyOf(jwsResponseRaw, dpos);
			// The dot search works on the raw bytes, while the token split below works on the
			// UTF-8 decoded text.
			String jwsResponse = new String(jwsResponseRaw, "UTF-8");
	
			byte[][] jwsTokens = Helpers.splitToken(jwsResponse, 3);
			// A split result other than exactly three parts is rejected.
			if (jwsTokens.length != 3) {
				throw new IllegalArgumentException("android-safetynet attestation statement [response] contains JWS response with less than 3 parts.");
			}
			header = CredentialParser.parseSafetyNetSignatureHeader(jwsTokens[0]);
			payload = CredentialParser.parseSafetyNetPayload(jwsTokens[1]);
			signature = jwsTokens[2];
		}
		return new SafetyNetAttestationStatement(version, header, payload, signaturePayload, signature);
	}

	private final String version;
	private final SafetyNetSignatureHeader header;
	private final SafetyNetPayload payload;
	private final byte[] signaturePayload;
	private final byte[] signature;

	public SafetyNetAttestationStatement(String version, SafetyNetSignatureHeader header, 
			SafetyNetPayload payload, byte[] signaturePayload, byte[] signature) {
		this.version = version;
		this.header = header;
		this.payload = payload;
		this.signaturePayload = signaturePayload;
		this.signature = signature;
	}

	@Override
	public String getFormat() {
		return FORMAT;
	}

	@Override
	public byte[] getSignature() {
		return signature;
	}

	@Override
	public Algorithm getAlgorithm() {
		// Delegates to the header and returns null when there is no header.
		return header == null ? null : header.getAlg();
	}

	@Override
	public X509Certificate[] getCertificateChain() {
		return header == null ? null : header.getX5c();
	}

	public String getVersion() {
		return version;
	}

	public SafetyNetSignatureHeader getHeader() {
		return header;
	}

	public SafetyNetPayload getPayload() {
		return payload;
	}

	public byte[] getSignaturePayload() {
		return signaturePayload;
	}

	@Override
	public String toString() {
		return "SafetyNetAttestationStatement [version=" + version + ", header=" + header + ", payload=" + payload
				+ ", signature=" + Helpers.formatHex(signature) + "]";
	}
}
