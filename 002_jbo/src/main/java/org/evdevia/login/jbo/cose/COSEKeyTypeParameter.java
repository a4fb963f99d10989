package org.evdevia.login.jbo.cose;

import org.evdevia.login.jbo.common.KeyType;

/**
 * The COSE key parameters (RFC 8152, 13.1 and 13.2; RFC 8230 for RSA) of a public key, by key type
 * and label.
 */
public enum COSEKeyTypeParameter {
	OKP_CRV(KeyType.OKP, -1),
	OKP_X(KeyType.OKP, -2),
	EC2_CRV(KeyType.EC2, -1),
	EC2_X(KeyType.EC2, -2),
	EC2_Y(KeyType.EC2, -3),
	RSA_N(KeyType.RSA, -1),
	RSA_E(KeyType.RSA, -2);

	private final KeyType keyType;
	private final int label;

	private COSEKeyTypeParameter(KeyType keyType, int label) {
		this.keyType = keyType;
		this.label = label;
	}

	public static COSEKeyTypeParameter getByKeyTypeAndLabel(KeyType keyType, int label) {
		for (COSEKeyTypeParameter p : values())
			if (p.keyType == keyType && p.label == label)
				return p;
		throw new IllegalArgumentException("The label [" + label + "] is not a public key parameter of key type [" + keyType + "].");
	}
}
