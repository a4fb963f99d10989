package org.evdevia.login.jbo.u2f;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import org.evdevia.login.jbo.common.KeyOperation;

/**
 * Reads typed values from a CBOR map as Jackson gives it (keys as strings, byte strings as byte[],
 * small integers as Integer).
 */
final class CborHelpers {
	private CborHelpers() {
	}

	/** The DER certificates of an array under key, or null when it is absent. */
	static X509Certificate[] getCertificateChain(Map<String, Object> map, String key) throws CertificateException {
		final List<?> items = (List<?>) map.get(key);
		if (items == null)
			return null;
		final CertificateFactory cf = CertificateFactory.getInstance("X.509");
		final X509Certificate[] chain = new X509Certificate[items.size()];
		for (int i = 0; i < chain.length; i++)
			chain[i] = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream((byte[]) items.get(i)));
		return chain;
	}

	/** The key operations of an array under key, given by COSE value or name, or null when it is absent. */
	static KeyOperation[] getKeyOpsArray(Map<String, Object> map, String key) {
		final List<?> items = (List<?>) map.get(key);
		if (items == null)
			return null;
		final KeyOperation[] ops = new KeyOperation[items.size()];
		for (int i = 0; i < ops.length; i++)
			ops[i] = items.get(i) instanceof Integer ? KeyOperation.getByValue((Integer) items.get(i)) : KeyOperation.valueOf((String) items.get(i));
		return ops;
	}
}
