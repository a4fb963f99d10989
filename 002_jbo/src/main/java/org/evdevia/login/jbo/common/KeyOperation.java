package org.evdevia.login.jbo.common;

import java.util.HashMap;
import java.util.Map;

/**
 * The key operations known for use in "key_ops". Note that these values may not be
 * simply OR-ed to indicate multiple operations.
 */
public enum KeyOperation {
	sign(1),
	verify(2),
	encrypt(3),
	decrypt(4),
	wrapKey(5),
	unwrapKey(6),
	deriveKey(7),
	deriveBits(8),
	macCreate(9),
	macVerify(10);

	/**
	 * Values must be unique, or one constant would shadow another in lookups.
	 */
	private final static Map<Integer, KeyOperation> keyOpByValue = new HashMap<>();
	static {
		for (final KeyOperation e : KeyOperation.values()) {
			keyOpByValue.put(e.getValue(), e);
		}
	}

	/**
	 * An unknown value, including null, throws IllegalArgumentException.
	 */
	public static KeyOperation getByValue(Integer value) {
		KeyOperation ret = keyOpByValue.get(value);
		if (ret == null) {
			throw new IllegalArgumentException("The value [" + value + "] is not a supported KeyOperation.");
		}
		return ret;
	}

	private final int value;

	private KeyOperation(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
