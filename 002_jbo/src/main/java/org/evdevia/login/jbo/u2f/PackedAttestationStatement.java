/*
 * A packed attestation statement decoded from CBOR. fromCbor reads alg, sig and x5c from the
 * attStmt map, and the instance returns them through the AttestationStatement accessors, with
 * FORMAT as the fixed format name.
 */
package org.evdevia.login.jbo.u2f;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Map;

import org.evdevia.login.jbo.common.Algorithm;
import org.evdevia.login.jbo.common.Helpers;

/**
 * The "packed" attestation statement: alg, sig and, unless it is self attestation, x5c.
 */
public class PackedAttestationStatement extends AttestationStatement {
	public static final String FORMAT = "packed";

	public static PackedAttestationStatement fromCbor(Map<String, Object> attStmt) throws Exception {
		// The cast requires alg to be an Integer, as Jackson gives small CBOR integers. Any other
		// type throws ClassCastException, and a missing alg passes null to getByValue.
		Algorithm algorithm = Algorithm.getByValue((Integer) attStmt.get("alg"));
		byte[] signature = (byte[]) attStmt.get("sig");
		// Gives null when x5c is absent; getCertificateChain then returns that null to callers.
		X509Certificate[] certificateChain = CborHelpers.getCertificateChain(attStmt, "x5c");
		return new PackedAttestationStatement(algorithm, signature, certificateChain);
	}

	private final Algorithm algorithm;
	private final byte[] signature;
	private final X509Certificate[] certificateChain;

	public PackedAttestationStatement(Algorithm algorithm, byte[] signature, X509Certificate[] certificateChain) {
		this.algorithm = algorithm;
		this.signature = signature;
		this.certificateChain = certificateChain;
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
		return algorithm;
	}

	@Override
	public X509Certificate[] getCertificateChain() {
		return certificateChain;
	}

	@Override
	public String toString() {
		// Prints the signature as hex and the chain through Arrays.toString, which prints "null"
		// for a null chain.
		return "PackedAttestationStatement [algorithm=" + algorithm + ", signature=" + Helpers.formatHex(signature)
				+ ", certificateChain=" + Arrays.toString(certificateChain) + "]";
	}
}
