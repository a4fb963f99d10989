/*
 * Receives X.509 extension values, by OID and in the format it requests, from getPubKeyInfo.
 */
package org.evdevia.login.jbo.common;

import java.util.Iterator;

public interface IExtensionConsumer {
	Iterator<String> getSupportedOids();

	ExtensionFormat getExtensionFormat(String oid);

	void consumeBitString(String oid, byte[] data, int padBits);

	void consumeOctetString(String oid, byte[] data);

}
