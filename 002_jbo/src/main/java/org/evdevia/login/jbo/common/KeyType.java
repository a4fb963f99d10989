/*
 * Links each supported COSE key type to its COSE integer value and JWK kty name. Two static
 * lookups are built once from values(), and both throw IllegalArgumentException for anything
 * unknown.
 */
package org.evdevia.login.jbo.common;

import java.util.HashMap;
import java.util.Map;

/**
 * COSE key types (RFC 8152) with their JWK "kty" names.
 */
public enum KeyType {
	OKP(1, "OKP"),
	EC2(2, "EC"),
	RSA(3, "RSA");

	/**
	 * Filled by the static block below. Enum constants exist before these initialisers and the
	 * block run, so values() is complete there.
	 */
	private final static Map<Integer, KeyType> keyTypesByValue = new HashMap<>();
	private final static Map<String, KeyType> keyTypesByJwkType = new HashMap<>();
	static {
		for (final KeyType e : KeyType.values()) {
			keyTypesByValue.put(e.getValue(), e);
			keyTypesByJwkType.put(e.getJwkType(), e);
		}
	}

	/**
	 * A null Integer finds no entry in the HashMap and throws like any unknown value.
	 * getByValue(2) returns EC2.
	 */
	public static KeyType getByValue(Integer value) {
		KeyType ret = keyTypesByValue.get(value);
		if (ret == null) {
			throw new IllegalArgumentException("The value [" + value + "] is not a supported COSE key type.");
		}
		return ret;
	}

	/**
	 * Matches case-sensitively: "EC" gives EC2, while "EC2" or "ec" throws.
	 */
	public static KeyType getByJwkType(String jwkType) {
		KeyType ret = keyTypesByJwkType.get(jwkType);
		if (ret == null) {
			throw new IllegalArgumentException("The JWK key type [" + jwkType + "] is not supported.");
		}
		return ret;
	}

	private final int value;
	private final String jwkType;

	private KeyType(int value, String jwkType) {
		this.value = value;
		this.jwkType = jwkType;
	}

	public int getValue() {
		return value;
	}

	public String getJwkType() {
		return jwkType;
	}
}
