package org.evdevia.login.jbo.u2f;

import java.text.ParsePosition;
import java.util.Arrays;

import org.evdevia.login.jbo.common.Helpers;
import org.evdevia.login.jbo.common.PubKeyInfo;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.dataformat.cbor.CBORFactory;

/**
 * The attested credential data of authenticator data: AAGUID (16 bytes), credential ID length
 * (2 bytes, big-endian), credential ID and the credential public key as a COSE key.
 */
public class AttestedCredentialData {
	private final byte[] aaguid;
	private final byte[] credentialId;
	private final PubKeyInfo credentialPublicKey;

	/** Parses from pos, at most len bytes, and leaves pos after the COSE key. */
	public static AttestedCredentialData parse(final byte[] in, final ParsePosition pos, final int len) throws Exception {
		final int end = pos.getIndex() + len;
		if (pos.getIndex() + 18 > end)
			throw new IllegalArgumentException("Attested credential data of length [" + len + "] is too short for AAGUID and credential ID length.");
		final byte[] aaguid = Arrays.copyOfRange(in, pos.getIndex(), pos.getIndex() + 16);
		final int idLength = (in[pos.getIndex() + 16] & 0xff) << 8 | in[pos.getIndex() + 17] & 0xff;
		pos.setIndex(pos.getIndex() + 18);
		if (pos.getIndex() + idLength > end)
			throw new IllegalArgumentException("Attested credential data of length [" + len + "] is too short for a credential ID of [" + idLength + "] bytes.");
		final byte[] credentialId = Arrays.copyOfRange(in, pos.getIndex(), pos.getIndex() + idLength);
		pos.setIndex(pos.getIndex() + idLength);
		// The key ends where the next CBOR item (extensions) starts, or with the data.
		final int keyLength;
		try (JsonParser parser = new CBORFactory().createParser(Arrays.copyOfRange(in, pos.getIndex(), end))) {
			parser.nextToken();
			parser.skipChildren();
			keyLength = parser.nextToken() == null ? end - pos.getIndex() : (int) parser.currentTokenLocation().getByteOffset();
		}
		final PubKeyInfo credentialPublicKey = CredentialPublicKey.parse(in, pos, keyLength);
		pos.setIndex(pos.getIndex() + keyLength);
		return new AttestedCredentialData(aaguid, credentialId, credentialPublicKey);
	}

	public AttestedCredentialData(byte[] aaguid, byte[] credentialId, PubKeyInfo credentialPublicKey) {
		this.aaguid = aaguid;
		this.credentialId = credentialId;
		this.credentialPublicKey = credentialPublicKey;
	}

	public byte[] getAaguid() {
		return aaguid;
	}

	public byte[] getCredentialId() {
		return credentialId;
	}

	public PubKeyInfo getCredentialPublicKey() {
		return credentialPublicKey;
	}

	@Override
	public String toString() {
		return "AttestedCredentialData [aaguid=" + Helpers.formatHex(aaguid) + ", credentialId=" + Helpers.formatHex(credentialId)
				+ ", credentialPublicKey=" + credentialPublicKey + "]";
	}
}
