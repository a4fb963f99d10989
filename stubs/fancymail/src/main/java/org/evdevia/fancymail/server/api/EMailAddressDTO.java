package org.evdevia.fancymail.server.api;

/** Stand-in: a mail recipient. */
public class EMailAddressDTO {
	private String address;
	private String personalName;

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getPersonalName() {
		return personalName;
	}

	public void setPersonalName(String personalName) {
		this.personalName = personalName;
	}
}
