/*
 * The three allowed values of the SameSite cookie attribute.
 */
package org.evdevia.login.adapter.http;

public enum SameSitePolicy {
	Strict,
	Lax,
	None;
}
