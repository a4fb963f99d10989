/*
 * Reads and writes the one-pass signature packet that announces a signature: version, signature
 * type, hash algorithm, public key algorithm, signer key id and a flag byte. Only version 3 is
 * accepted on read. The fields are plain mutable properties, so every one must be set before a
 * packet is written. write emits them in exactly the order read consumes them.
 */
package org.evdevia.login.pgp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.evdevia.login.pgp.helper.PGPFileHelper;
import org.evdevia.login.pgp.stream.PGPPacketException;

public class PGPOnePassSignature extends PGPPacket {

	private static final long serialVersionUID = -6202202258781155260L;
	private int version;
	private PGPSignatureType signatureType;
	private PGPPublicKeyType publicKeyType;
	private PGPHashAlgorithm hashAlgorithm;
	private PGPKeyId keyId;
	private int flag;

	@Override
	public PGPPacketType getType() {
		return PGPPacketType.onePassSignature;
	}

	@Override
	public void read(final InputStream is, final PGPKeyRegistry registry) throws IOException {
		// The version is checked before anything else is read, so an unsupported version leaves
		// the rest of the body unparsed.
		final int v = PGPFileHelper.readScalar1(is);
		if (v != 3)
			throw new PGPPacketException("Unsupported one-pass signature version [" + v + "] (only 3 supported).");
		this.version=  v;
		this.signatureType = PGPSignatureType.read(is);
		// The hash algorithm comes before the public key algorithm on the wire, unlike the field
		// declaration order. write keeps this order.
		this.hashAlgorithm = PGPHashAlgorithm.read(is);
		this.publicKeyType = PGPPublicKeyType.read(is);
		// The key id identifies which key made the signature that follows; resolving it is left to
		// the caller.
		this.keyId = PGPKeyId.read(is);
		this.flag = PGPFileHelper.readScalar1(is);
	}

	@Override
	public void write(final OutputStream os) throws IOException {
		PGPFileHelper.writeScalar1(os, version);
		signatureType.write(os);
		hashAlgorithm.write(os);
		publicKeyType.write(os);
		keyId.write(os);
		PGPFileHelper.writeScalar1(os, flag);
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public PGPSignatureType getSignatureType() {
		return signatureType;
	}

	public void setSignatureType(PGPSignatureType signatureType) {
		this.signatureType = signatureType;
	}

	public PGPPublicKeyType getPublicKeyType() {
		return publicKeyType;
	}

	public void setPublicKeyType(PGPPublicKeyType publicKeyType) {
		this.publicKeyType = publicKeyType;
	}

	public PGPHashAlgorithm getHashAlgorithm() {
		return hashAlgorithm;
	}

	public void setHashAlgorithm(PGPHashAlgorithm hashAlgorithm) {
		this.hashAlgorithm = hashAlgorithm;
	}

	public PGPKeyId getKeyId() {
		return keyId;
	}

	public void setKeyId(PGPKeyId keyId) {
		this.keyId = keyId;
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	@Override
	public String toString() {
		return "PGPOnePassSignature [version=" + version + ", signatureType=" + signatureType + ", publicKeyType=" + publicKeyType
				+ ", hashAlgorithm=" + hashAlgorithm + ", keyId=" + keyId + ", flag=" + flag + "]";
	}
}
