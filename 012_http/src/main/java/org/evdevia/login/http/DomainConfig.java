/*
 * Holds one domain's controller URI, credentials and JSON flag, all fixed at construction. It also
 * holds mutable flags, all false at first, that record whether the backend supports each optional
 * operation and whether that has been checked.
 */
package org.evdevia.login.http;

import java.net.URI;

/**
 * The HTTP controller of one domain, and which operations its backend supports once asked.
 */
public class DomainConfig {
	private final URI controllerUri;
	/** Already in Basic form: base64 of "user:password". */
	private final String credentials;
	private final boolean useJson;

	/**
	 * The flags are volatile, so values set by one thread are seen by others without locking. A
	 * writer that sets the support flags before setting this one to true makes them visible to any
	 * reader that then sees true.
	 */
	private volatile boolean backendFeaturesChecked;
	/**
	 * The flags are independent volatiles, not one atomic snapshot, so a reader running while they
	 * are being set can see some updated and others not.
	 */
	private volatile boolean backendSupportsChangePassword;
	private volatile boolean backendSupportsSendPassword;
	private volatile boolean backendSupportsSearchUser;
	private volatile boolean backendSupportsDeactivateUser;
	private volatile boolean backendSupportsGetGroups;
	private volatile boolean backendSupportsGetGroupMembers;

	/**
	 * ConfigurationService builds a new instance on every configuration update, so learned flags
	 * never survive an update.
	 */
	public DomainConfig(URI controllerUri, String credentials, boolean useJson) {
		this.controllerUri = controllerUri;
		this.credentials = credentials;
		this.useJson = useJson;
	}

	public URI getControllerUri() {
		return controllerUri;
	}

	public String getCredentials() {
		return credentials;
	}

	public boolean isUseJson() {
		return useJson;
	}

	public boolean isBackendFeaturesChecked() {
		return backendFeaturesChecked;
	}

	public void setBackendFeaturesChecked(boolean backendFeaturesChecked) {
		this.backendFeaturesChecked = backendFeaturesChecked;
	}

	public boolean isBackendSupportsChangePassword() {
		return backendSupportsChangePassword;
	}

	public void setBackendSupportsChangePassword(boolean backendSupportsChangePassword) {
		this.backendSupportsChangePassword = backendSupportsChangePassword;
	}

	public boolean isBackendSupportsSendPassword() {
		return backendSupportsSendPassword;
	}

	public void setBackendSupportsSendPassword(boolean backendSupportsSendPassword) {
		this.backendSupportsSendPassword = backendSupportsSendPassword;
	}

	public boolean isBackendSupportsSearchUser() {
		return backendSupportsSearchUser;
	}

	public void setBackendSupportsSearchUser(boolean backendSupportsSearchUser) {
		this.backendSupportsSearchUser = backendSupportsSearchUser;
	}

	public boolean isBackendSupportsDeactivateUser() {
		return backendSupportsDeactivateUser;
	}

	public void setBackendSupportsDeactivateUser(boolean backendSupportsDeactivateUser) {
		this.backendSupportsDeactivateUser = backendSupportsDeactivateUser;
	}

	public boolean isBackendSupportsGetGroups() {
		return backendSupportsGetGroups;
	}

	public void setBackendSupportsGetGroups(boolean backendSupportsGetGroups) {
		this.backendSupportsGetGroups = backendSupportsGetGroups;
	}

	public boolean isBackendSupportsGetGroupMembers() {
		return backendSupportsGetGroupMembers;
	}

	public void setBackendSupportsGetGroupMembers(boolean backendSupportsGetGroupMembers) {
		this.backendSupportsGetGroupMembers = backendSupportsGetGroupMembers;
	}
}
