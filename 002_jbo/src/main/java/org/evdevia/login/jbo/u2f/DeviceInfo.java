/*
 * A registry entry for one device, filled by Jackson through its setters, with unknown JSON
 * properties ignored. matches decides whether an attestation belongs to this device.
 */
package org.evdevia.login.jbo.u2f;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One device of a registry: its ID, name, transports (Transports bits) and the selectors that
 * recognise its attestations.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceInfo {
	private String deviceId;
	private String displayName;
	/**
	 * An Integer, so an absent value stays null. toString passes it to Transports.format either
	 * way.
	 */
	private Integer transports;
	/**
	 * Starts as an empty list, so an entry with no selectors matches nothing. A null passed to
	 * setSelectors makes matches throw NullPointerException.
	 */
	private List<DeviceSelector> selectors = List.of();

	/** True when any selector matches. */
	public boolean matches(AttestationCertInfo attestationCertInfo) {
		// Selectors are tried in list order, and the first match returns true. An empty list gives
		// false.
		for (DeviceSelector selector : selectors)
			if (selector.matches(attestationCertInfo))
				return true;
		return false;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public Integer getTransports() {
		return transports;
	}

	public void setTransports(Integer transports) {
		this.transports = transports;
	}

	public List<DeviceSelector> getSelectors() {
		return selectors;
	}

	public void setSelectors(List<DeviceSelector> selectors) {
		this.selectors = selectors;
	}

	@Override
	public String toString() {
		return "DeviceInfo [deviceId=" + deviceId + ", displayName=" + displayName + ", transports=" + Transports.format(transports) + "]";
	}
}
