/*
 * The KDF parameters of an ECDH public key (RFC 6637, 9): a length octet (3), a reserved octet (1),
 * the hash algorithm of the KDF and the symmetric algorithm that wraps the session key.
 */
package org.evdevia.login.pgp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

import org.evdevia.login.pgp.helper.PGPFileHelper;
import org.evdevia.login.pgp.stream.PGPPacketException;

public class KDFParameters implements Serializable {
	private static final long serialVersionUID = 1L;

	private final PGPHashAlgorithm hash;
	private final PGPSecretKeyType wrapAlgorithm;

	public KDFParameters(PGPHashAlgorithm hash, PGPSecretKeyType wrapAlgorithm) {
		this.hash = hash;
		this.wrapAlgorithm = wrapAlgorithm;
	}

	public PGPHashAlgorithm getHash() {
		return hash;
	}

	public PGPSecretKeyType getWrapAlgorithm() {
		return wrapAlgorithm;
	}

	public static KDFParameters read(InputStream is) throws IOException {
		final int size = PGPFileHelper.readScalar1(is);
		final int reserved = PGPFileHelper.readScalar1(is);
		if (size != 3 || reserved != 1)
			throw new PGPPacketException("Unsupported ECDH KDF parameters of size [" + size + "] and version [" + reserved + "].");
		return new KDFParameters(PGPHashAlgorithm.read(is), PGPSecretKeyType.read(is));
	}

	public void write(OutputStream os) throws IOException {
		os.write(3);
		os.write(1);
		hash.write(os);
		wrapAlgorithm.write(os);
	}

	@Override
	public String toString() {
		return "KDFParameters [hash=" + hash + ", wrapAlgorithm=" + wrapAlgorithm + "]";
	}
}
