/*
 * States of a token refresh: current, updating or failed.
 */
package org.evdevia.login.oauth;

public enum RefreshState {
	CURRENT,
	UPDATING,
	FAILED;
}
