package org.evdevia.fancymail.server.api;

/** Stand-in: an SMS recipient. */
public class SMSDestinationDTO {
	private String destNumber;
	private String personalName;

	public String getDestNumber() {
		return destNumber;
	}

	public void setDestNumber(String destNumber) {
		this.destNumber = destNumber;
	}

	public String getPersonalName() {
		return personalName;
	}

	public void setPersonalName(String personalName) {
		this.personalName = personalName;
	}
}
