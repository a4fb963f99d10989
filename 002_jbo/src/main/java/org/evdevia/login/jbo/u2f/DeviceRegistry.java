package org.evdevia.login.jbo.u2f;

import java.security.cert.X509Certificate;
import java.util.List;
import java.util.UUID;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A vendor's device metadata, read by DeviceRegistryParser: its identifier, the vendor, the root
 * certificates its attestation certificates chain to (PEM), and its devices.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceRegistry {
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class VendorInfo {
		private String name;
		private String url;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}
	}

	private UUID identifier;
	private VendorInfo vendorInfo;
	private List<X509Certificate> trustedCertificates = List.of();
	private List<DeviceInfo> devices = List.of();

	/** The first device one of whose selectors matches the attestation, or null. */
	public DeviceInfo selectDevice(AttestationCertInfo attestationCertInfo) {
		for (DeviceInfo device : devices)
			if (device.matches(attestationCertInfo))
				return device;
		return null;
	}

	/** The device with this ID, or null. */
	public DeviceInfo selectDevice(String deviceId) {
		for (DeviceInfo device : devices)
			if (deviceId.equals(device.getDeviceId()))
				return device;
		return null;
	}

	public UUID getIdentifier() {
		return identifier;
	}

	public void setIdentifier(UUID identifier) {
		this.identifier = identifier;
	}

	public VendorInfo getVendorInfo() {
		return vendorInfo;
	}

	public void setVendorInfo(VendorInfo vendorInfo) {
		this.vendorInfo = vendorInfo;
	}

	public List<X509Certificate> getTrustedCertificates() {
		return trustedCertificates;
	}

	public void setTrustedCertificates(List<X509Certificate> trustedCertificates) {
		this.trustedCertificates = trustedCertificates;
	}

	public List<DeviceInfo> getDevices() {
		return devices;
	}

	public void setDevices(List<DeviceInfo> devices) {
		this.devices = devices;
	}
}
