/*
 * Bundles the outcome of attestation validation into an immutable value: the certificate
 * information, the registry identifier, the matched device, the vendor and the attestation type.
 * All fields are set once in the constructor.
 */
package org.evdevia.login.jbo.u2f;

import java.util.UUID;

/**
 * A validated attestation: the attestation certificate's information, the device registry and
 * device it was found in, and whether a certificate or the credential itself attested.
 */
public class AttestationResult {
	private final AttestationCertInfo attestationCertInfo;
	private final UUID registryIdentifier;
	/**
	 * deviceInfo and vendorInfo may be null; toString checks both before reading a name.
	 */
	private final DeviceInfo deviceInfo;
	private final DeviceRegistry.VendorInfo vendorInfo;
	private final AttestationType attestationType;

	public AttestationResult(AttestationCertInfo attestationCertInfo, UUID registryIdentifier, DeviceInfo deviceInfo,
			DeviceRegistry.VendorInfo vendorInfo, AttestationType attestationType) {
		this.attestationCertInfo = attestationCertInfo;
		this.registryIdentifier = registryIdentifier;
		this.deviceInfo = deviceInfo;
		this.vendorInfo = vendorInfo;
		this.attestationType = attestationType;
	}

	public AttestationCertInfo getAttestationCertInfo() {
		return attestationCertInfo;
	}

	public UUID getRegistryIdentifier() {
		return registryIdentifier;
	}

	public DeviceInfo getDeviceInfo() {
		return deviceInfo;
	}

	public DeviceRegistry.VendorInfo getVendorInfo() {
		return vendorInfo;
	}

	public AttestationType getAttestationType() {
		return attestationType;
	}

	/**
	 * Names only the device, vendor and type, leaving out the certificate info and registry
	 * identifier. With no device matched, it prints "device=null".
	 */
	@Override
	public String toString() {
		return "AttestationResult [device=" + (deviceInfo == null ? null : deviceInfo.getDisplayName()) + ", vendor="
				+ (vendorInfo == null ? null : vendorInfo.getName()) + ", attestationType=" + attestationType + "]";
	}
}
