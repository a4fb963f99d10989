/*
 * Grant types for robot tokens: client credentials or password.
 */
package org.evdevia.login.oauth;

public enum RobotGrantType {
	client_credentials,
	password;
}
