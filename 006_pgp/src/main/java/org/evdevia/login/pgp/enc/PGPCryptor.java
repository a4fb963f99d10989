/*
 * Builds and opens the encrypted AES-256 session key forms used here. padAES256Key and
 * unpadAES256Key frame a 32-byte key with an algorithm tag, a 16-bit byte-sum checksum and filler
 * bytes, and calculateChecksum supplies the sum to both. encryptAES256Key sends the framed key
 * either through RSA PKCS#1 encryption or, for ECDH keys, through an ephemeral key agreement,
 * makeECDHKEK and AES key wrap, and returns one of the session key data classes.
 * decryptAES256KeyECDH runs the ECDH path backwards from a shared secret the caller already holds.
 * All methods are static and keep no state beyond the logger.
 */
package org.evdevia.login.pgp.enc;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.XECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.NamedParameterSpec;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.evdevia.login.pgp.ECCurveFlavor;
import org.evdevia.login.pgp.PGPPublicKey;
import org.evdevia.login.pgp.PGPPublicKeyType;
import org.evdevia.login.pgp.PGPSecretKeyType;
import org.evdevia.login.pgp.helper.AESKeyWrap;
import org.evdevia.login.pgp.helper.HexHelper;
import org.evdevia.login.pgp.helper.KDF;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PGPCryptor {
	private static final Logger log = LoggerFactory.getLogger(PGPCryptor.class);

	/**
	 * makeECDHKEK copies exactly 20 bytes of this into the KDF parameter block, and its fixed
	 * block size counts on that length.
	 */
	public final static byte[] ECDH_ANON_SENDER_TAG = HexHelper.parseHex("416E6F6E796D6F75732053656E64657220202020");
	
	/**
	 * Get the PGP checksum. The checksum is a literal sum over each byte
	 * of the session key in the given range, without the algorithm byte
	 * and without the checksum bytes.
	 * 
	 * @param secretKey buffer containing the key material
	 * @param from first index to sum up
	 * @param to index after the last byte to sum up
	 * @return the plain sum of the unsigned bytes
	 */
	public final static int calculateChecksum(byte[] secretKey, int from, int to) {
		// Sums unsigned byte values, so 32 bytes of at most 255 give at most 8160, and callers
		// keep only the low 16 bits. Example: bytes 0x01 and 0xFF sum to 256, stored as 0x01 0x00.
		// An empty range gives 0.
		int api = 0;
		for (int i = from; i < to; ++i)
			api += (secretKey[i] & 0xFF);
		return api;
	}


	/**
	 * Prepend the given key with the algorithm tag and a 2 byte checksum and then
	 * add the PKCS#7 padding up to padToSize.

	 * @param key 32 bytes of AES-256 key material
	 * @param padToSize total size of the result, 35 up to 64 bytes
	 * @return the tagged, checksummed and padded key
	 */
	public final static byte[] padAES256Key(byte[] key, int padToSize) {
		if (key.length != 32)
			throw new IllegalArgumentException("You must pass 32 bytes of key material for AES-256.");
		if (padToSize < 35 || padToSize > 64)
			throw new IllegalArgumentException("Can only pad AES-256 to 35 up to 64 bytes.");
		
		// Layout: byte 0 is the algorithm tag, bytes 1 to 32 are the key, and bytes 33 and 34 are
		// the checksum, high byte first, followed by filler. The lower bound of 35 is exactly this
		// header plus the checksum.
		int checksum = calculateChecksum(key, 0, key.length);
		byte[] msg = new byte[padToSize];
		msg[0] = (byte) PGPSecretKeyType.AES256.getTag();
		System.arraycopy(key, 0, msg, 1, key.length);
		msg[33] = (byte) (checksum >>> 8);
		msg[34] = (byte) checksum;
		// Each filler byte holds the filler count. For padToSize 40 that is five bytes of value 5
		// at indices 35 to 39; at 35 nothing is added.
		if (padToSize > 35) {
			int npad = padToSize - 35;
			Arrays.fill(msg, 35, padToSize, (byte)npad);
		}
		return msg;		
	}
	
	/**
	 * Remove algorithm tag, checksum and padding from the PKCS#7 padded given buffer.
	 * @param padded 
	 * @return unpadded and decoded key
	 */
	public final static byte[] unpadAES256Key(byte[] padded) {
		// This range check mirrors padAES256Key, so the fixed offsets used below stay in bounds.
		int padToSize = padded.length;
		if (padToSize < 35 || padToSize > 64)
			throw new IllegalArgumentException("Can only unpad AES-256 data in the rang of 35 up to 64 bytes.");
		if (padded[0] != PGPSecretKeyType.AES256.getTag())
			throw new IllegalArgumentException("Can only unpad AES-256 data with correct key type.");
		// Recomputes the sum over key bytes 1 to 32 and compares only its low 16 bits with bytes
		// 33 and 34.
		int checksum = calculateChecksum(padded,1,33);
		if (log.isDebugEnabled())
			log.debug(String.format(Locale.ENGLISH, "Checking AES key checksum [%04X].", checksum));
		if (padded[33] != (byte) (checksum >>> 8) || padded[34] != (byte) checksum)
			throw new IllegalArgumentException("Checksum error unpadding AES-256 data.");
		// Every byte after the checksum must equal the filler count, for example five bytes of 5
		// in a 40-byte buffer. A 35-byte buffer has none to check.
		int nextra = padToSize - 35;
		for (int i = 35; i < padToSize; ++i)
			if (padded[i] != nextra)
				throw new IllegalArgumentException("Invalid padding byte unpadding AES-256 data.");
		return Arrays.copyOfRange(padded, 1, 33);
	}
	
	/**
	 * Derives the key-encryption key for ECDH wrapping from the agreed secret and a parameter
	 * block built from the recipient key. Sender and recipient therefore get the same key when
	 * both pass the same key and secret.
	 */
	public static SecretKey makeECDHKEK(PGPPublicKey publicKey, byte[] sharedSecret) throws NoSuchAlgorithmException {
		ByteBuffer oid = publicKey.getCurve().getOid();
		int oidLen = oid.limit();
		// The block holds one length byte, the curve OID, five single bytes and two 20-byte
		// fields. An 8-byte OID gives 1 + 8 + 5 + 40 = 54 bytes.
		int nbytes = 1 + oidLen + 1 + 1 + 1 + 1 + 1 + 20 + 20;
		byte[] params = new byte[nbytes];
		params[0] = (byte) oidLen;
		oid.get(params, 1, oidLen);
		int i = 1+oidLen;
		PGPSecretKeyType wrapAlgorithm = publicKey.getKdfParams().getWrapAlgorithm();
		// After the OID come the key type tag, the fixed bytes 3 and 1, the KDF hash tag and the
		// wrap algorithm tag.
		params[i++] = (byte)publicKey.getKeyType().getTag();
		params[i++] = 3;
		params[i++] = 1;
		params[i++] = (byte) publicKey.getKdfParams().getHash().getTag();
		params[i++] = (byte) wrapAlgorithm.getTag();
		System.arraycopy(ECDH_ANON_SENDER_TAG, 0, params, i, 20);
		i += 20;
		// The last 20 bytes come from the key hash buffer, and the assert checks that the block
		// was filled exactly.
		ByteBuffer kh = publicKey.getKeyHash().getHash();
		kh.get(params, i, 20);
		assert i+20 == nbytes;
		if (log.isDebugEnabled()) {
			log.debug("KDF params = {}", HexHelper.formatHex(params));
			log.debug("KDF hash = {}", publicKey.getKdfParams().getHash());
			log.debug("AES wrap algo = {}", wrapAlgorithm);
		}
		// The digest is looked up by the hash type's string form, and KDF.kdm is asked for as many
		// bytes as the wrap algorithm's key length.
		MessageDigest md = MessageDigest.getInstance(publicKey.getKdfParams().getHash().toString());
		return new SecretKeySpec(KDF.kdm(md, sharedSecret, wrapAlgorithm.getKeyLength(), params), wrapAlgorithm.getJceName());
	}
	
	/**
	 * Undoes the ECDH branch of encryptAES256Key: the KEK is rebuilt from the caller's secret,
	 * getWrapped checks the key against the stored data, and the result is unwrapped and unframed.
	 * Any mismatch surfaces as an exception from unwrapping or from the tag, checksum and filler
	 * checks.
	 */
	public static byte[] decryptAES256KeyECDH(PGPEncryptedSessionKeyData sessionKeyData, PGPPublicKey pubKey, byte[] sharedSecret) throws GeneralSecurityException {
		SecretKey kek = PGPCryptor.makeECDHKEK(pubKey, sharedSecret);
		byte[] wrapped = sessionKeyData.getWrapped(pubKey);
		byte[] padded = AESKeyWrap.unwrapKey(wrapped, kek);
		if (log.isDebugEnabled())
			log.debug("unwrapped ECDH AES key = {}", HexHelper.formatHex(padded));			
		return PGPCryptor.unpadAES256Key(padded);		
	}
	
	/**
	 * Picks the path from the recipient key type and, for ECDH, from the curve flavor. Any other
	 * type or flavor throws IllegalArgumentException.
	 */
	public final static PGPEncryptedSessionKeyData encryptAES256Key(PGPPublicKey pubKey, byte[] key, SecureRandom secureRandom) throws Exception {
		if (pubKey.getKeyType() == PGPPublicKeyType.RSA || pubKey.getKeyType() == PGPPublicKeyType.RSAencrypt) {
			// RSA takes the bare 35-byte frame. The ciphertext is kept as a positive BigInteger,
			// which drops leading zero bytes; PGPRSAEncryptedSessionKeyData.getWrapped restores
			// them from the modulus length.
			byte[] padded = PGPCryptor.padAES256Key(key, 35);
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, pubKey.getJcePublicKey(), secureRandom);
			byte[] encrypted = cipher.doFinal(padded);
			return new PGPRSAEncryptedSessionKeyData(new BigInteger(1, encrypted));
		} else if (pubKey.getKeyType() == PGPPublicKeyType.ECDH) {
			if (pubKey.getCurve().getFlavor() == ECCurveFlavor.EdwardsKeyAgreement) {
				String xalgo = pubKey.getCurve().getJceName();
				// Each call generates a fresh key pair on the recipient's curve. Its private half
				// only feeds the agreement, and its public u value is stored with the wrapped key
				// so the recipient can compute the same secret.
				KeyPairGenerator kpg = KeyPairGenerator.getInstance(xalgo);
				kpg.initialize(new NamedParameterSpec(xalgo), secureRandom); 
				KeyPair kp = kpg.generateKeyPair();
				KeyAgreement ka = KeyAgreement.getInstance(xalgo);
				ka.init(kp.getPrivate());
				ka.doPhase(pubKey.getJcePublicKey(), true);
				byte[] sharedSecret = ka.generateSecret();

				SecretKey kek = PGPCryptor.makeECDHKEK(pubKey, sharedSecret);
				// 40 is a multiple of 8, as AES key wrap input requires, whereas 35 would not be.
				byte[] padded = PGPCryptor.padAES256Key(key, 40);
				byte[] wrapped = AESKeyWrap.wrapKey(padded, kek);
				XECPublicKey ecp = (XECPublicKey) kp.getPublic();
				return new PGPEdDHEncryptedSessionKeyData(ecp.getU(), pubKey.getCurve(), wrapped);				
			} else if (pubKey.getCurve().getFlavor() == ECCurveFlavor.Weierstrass) {
				// Same scheme on a Weierstrass curve: the ephemeral point W is stored, and the
				// frame is padded to 48, also a multiple of 8.
				KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
				ECGenParameterSpec spec = new ECGenParameterSpec(pubKey.getCurve().getJceName());
				kpg.initialize(spec, secureRandom); 
				KeyPair kp = kpg.generateKeyPair();
				KeyAgreement ka = KeyAgreement.getInstance("ECDH");
				ka.init(kp.getPrivate());
				ka.doPhase(pubKey.getJcePublicKey(), true);
				byte[] sharedSecret = ka.generateSecret();

				SecretKey kek = PGPCryptor.makeECDHKEK(pubKey, sharedSecret);
				byte[] padded = PGPCryptor.padAES256Key(key, 48);
				byte[] wrapped = AESKeyWrap.wrapKey(padded, kek);
				
				ECPublicKey ecp = (ECPublicKey) kp.getPublic();
				return new PGPECDHEncryptedSessionKeyData(ecp.getW(), pubKey.getCurve(), wrapped);
			} else {
				throw new IllegalArgumentException("Unsupported ECDH curve [" + pubKey.getCurve() + "] for key wrapping.");
			}
		} else {
			throw new IllegalArgumentException("Unsupported key type [" + pubKey.getKeyType() + "] for key wrapping.");
		}
	}
}
