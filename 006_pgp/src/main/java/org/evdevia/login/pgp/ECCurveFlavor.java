/*
 * Classifies elliptic curves by what their domain parameters serve: key agreement, signing, or
 * both.
 */
package org.evdevia.login.pgp;

public enum ECCurveFlavor {
	/** Weierstrass curve domain parameters used to key agreement and
	 * signature.*/
	Weierstrass,
	/** EdDSA curve domain parameters used to sign.*/
	EdwardsSign,
	/** Montgomery curve domain parameters used to key agreement.*/
	EdwardsKeyAgreement;
}
