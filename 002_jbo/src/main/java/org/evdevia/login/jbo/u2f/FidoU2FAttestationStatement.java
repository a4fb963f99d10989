/*
 * Holds a fido-u2f attestation statement, which is a raw signature plus an X.509 certificate
 * chain. The static fromCbor reads both from the decoded attestation map under the keys "sig" and
 * "x5c", and the getters expose them through the AttestationStatement contract.
 */
package org.evdevia.login.jbo.u2f;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Map;

import org.evdevia.login.jbo.common.Algorithm;
import org.evdevia.login.jbo.common.Helpers;

public class FidoU2FAttestationStatement extends AttestationStatement {
	public static final String FORMAT = "fido-u2f";

	public static FidoU2FAttestationStatement fromCbor(Map<String, Object> attStmt) throws Exception {
		// A missing "sig" key yields a null signature, and a value of another type fails with
		// ClassCastException.
		byte[] signature = (byte[]) attStmt.get("sig");
		X509Certificate[] certificateChain = CborHelpers.getCertificateChain(attStmt, "x5c");

		return new FidoU2FAttestationStatement(signature, certificateChain);
	}

	private final byte[] signature;
	private final X509Certificate[] certificateChain;

	public FidoU2FAttestationStatement(byte[] signature, X509Certificate[] certificateChain) {
		this.signature = signature;
		this.certificateChain = certificateChain;
	}

	@Override
	public Algorithm getAlgorithm() {
		// The statement carries no algorithm of its own, so callers get null here.
		return null;
	}

	@Override
	public byte[] getSignature() {
		return signature;
	}

	@Override
	public X509Certificate[] getCertificateChain() {
		return certificateChain;
	}

	@Override
	public String getFormat() {
		return FORMAT;
	}

	@Override
	public String toString() {
		return "FidoU2FAttestationStatement [signature=" + Helpers.formatHex(signature) + ", certificateChain="
				+ Arrays.toString(certificateChain) + "]";
	}
}
