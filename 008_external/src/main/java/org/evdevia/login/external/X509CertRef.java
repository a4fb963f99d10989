package org.evdevia.login.external;

import java.math.BigInteger;

/** A client certificate as the TLS front end names it: subject DN, issuer DN and serial. */
public final class X509CertRef {
	private final String subjectDn;
	private final String issuerDn;
	private final BigInteger serial;

	public X509CertRef(String subjectDn, String issuerDn, BigInteger serial) {
		this.subjectDn = subjectDn;
		this.issuerDn = issuerDn;
		this.serial = serial;
	}

	public String getSubjectDn() {
		return subjectDn;
	}

	public String getIssuerDn() {
		return issuerDn;
	}

	public BigInteger getSerial() {
		return serial;
	}

	@Override
	public String toString() {
		return "X509CertRef[subject=" + subjectDn + ", issuer=" + issuerDn + ", serial=" + serial.toString(16) + "]";
	}
}
