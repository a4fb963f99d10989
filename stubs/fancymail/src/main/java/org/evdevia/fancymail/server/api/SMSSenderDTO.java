package org.evdevia.fancymail.server.api;

/** Stand-in: an SMS sender: its source number and name. */
public class SMSSenderDTO {
	private String sourceNumber;
	private String personalName;

	public String getSourceNumber() {
		return sourceNumber;
	}

	public void setSourceNumber(String sourceNumber) {
		this.sourceNumber = sourceNumber;
	}

	public String getPersonalName() {
		return personalName;
	}

	public void setPersonalName(String personalName) {
		this.personalName = personalName;
	}
}
