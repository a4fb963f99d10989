package org.evdevia.login.jbo.common;

import java.util.HashMap;
import java.util.Map;

/**
 * COSE algorithm identifiers with the JCE name, digest name and key type each one needs.
 */
public enum Algorithm {
	/**
	 * Legacy SHA1/RSA algorithm. This should not be used for new uses, it is only listed
	 * for legacy reasons.
	 */
	RS1(-65535, "SHA1withRSA", "SHA-1", KeyType.RSA),

	/**
	 * RSASSA-PKCS1-v1_5 using SHA-512
	 */
	RS512(-259, "SHA512withRSA", "SHA-512", KeyType.RSA),

	/**
	 * RSASSA-PKCS1-v1_5 using SHA-384
	 */
	RS384(-258, "SHA384withRSA", "SHA-384", KeyType.RSA),

	/**
	 * RSASSA-PKCS1-v1_5 using SHA-256
	 */
	RS256(-257, "SHA256withRSA", "SHA-256", KeyType.RSA),

	/**
	 * RSAES-OAEP w/ SHA-512 - this is actually not a signature algorithm, it is used to
	 * encrypt.
	 */
	RSAES_OAEP_SHA_512(-42, "OAEPWithSHA-512AndMGF1Padding", "SHA-512", KeyType.RSA),

	/**
	 * RSAES-OAEP w/ SHA-256 - this is actually not a signature algorithm, it is used to
	 * encrypt.
	 */
	RSAES_OAEP_SHA_256(-41, "OAEPWithSHA-256AndMGF1Padding", "SHA-256", KeyType.RSA),

	/**
	 * RSAES-OAEP w/ SHA-1 - this is actually not a signature algorithm, it is used to
	 * encrypt. Since SHA-1 is not considered secure anymore, this is probably not a good
	 * idea.
	 */
	RSAES_OAEP_SHA_1(-40, "OAEPWithSHA-1AndMGF1Padding", "SHA-1", KeyType.RSA),

	/**
	 * RSASSA-PSS w/ SHA-512
	 */
	PS512(-39, "SHA512withRSAandMGF1", "SHA-512", KeyType.RSA),

	/**
	 * RSASSA-PSS w/ SHA-384
	 */
	PS384(-38, "SHA384withRSAandMGF1", "SHA-384", KeyType.RSA),

	/**
	 * RSASSA-PSS w/ SHA-256
	 */
	PS256(-37, "SHA256withRSAandMGF1", "SHA-256", KeyType.RSA),

	/**
	 * ECDSA w/ SHA-512
	 */
	ES512(-36, "SHA512withECDSA", "SHA-512", KeyType.EC2),

	/**
	 * ECDSA w/ SHA-384
	 */
	ES384(-35, "SHA384withECDSA", "SHA-384", KeyType.EC2),

	/**
	 * ECDSA w/ SHA-256
	 */
	ES256(-7, "SHA256withECDSA", "SHA-256", KeyType.EC2),

	/**
	 * EdDSA/Ed448/Ed25519
	 */
	EdDSA(-8, null, null, KeyType.OKP);

	/**
	 * Built once at class initialisation. Values and JCE names must be unique, or a later constant
	 * silently replaces an earlier one.
	 */
	private final static Map<Integer, Algorithm> algosByValue = new HashMap<>();
	private final static Map<String, Algorithm> algosByJceName = new HashMap<>();
	static {
		for (final Algorithm e : Algorithm.values()) {
			algosByValue.put(e.getValue(), e);
			// EdDSA has no JCE name, so it is reachable only by value.
			if (e.getJceName() != null) {
				algosByJceName.put(e.getJceName(), e);
			}
		}
	}

	/**
	 * Returns the Algorithm identified by the provided value.
	 * 
	 * @param value The COSE value identifying the algorithm.
	 * @return the corresponding algorithm.
	 * @throws IllegalArgumentException for unsupported cryptographic algorithms.
	 */
	public static Algorithm getByValue(Integer value) {
		// Any unknown value, including null, ends in IllegalArgumentException.
		Algorithm ret = algosByValue.get(value);
		if (ret == null) {
			throw new IllegalArgumentException(
					"The value [" + value + "] is not a supported COSE cryptographic algorithm.");
		}
		return ret;
	}

	private final String jceName;
	private final String hashName;
	/**
	 * The COSE value is negative for every constant, for example -7 for ES256.
	 */
	private final int value;
	private final KeyType keyType;

	private Algorithm(int value, String jceName, String hashName, KeyType keyType) {
		this.value = value;
		this.jceName = jceName;
		this.hashName = hashName;
		this.keyType = keyType;
	}

	public int getValue() {
		return value;
	}

	/**
	 * @return the JCE algorithm name, or null for EdDSA.
	 */
	public String getJceName() {
		return jceName;
	}

	/**
	 * @return the name of the hash algorithm (e.g. SHA-256), or null for EdDSA.
	 */
	public String getHashName() {
		return hashName;
	}

	public KeyType getKeyType() {
		return keyType;
	}

}
