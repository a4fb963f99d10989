/*
 * Selects how getPubKeyInfo unpacks an extension value before handing it over.
 */
package org.evdevia.login.jbo.common;

public enum ExtensionFormat {
	BIT_STRING,
	OCTET_STRING,
	RAW_DATA
}
