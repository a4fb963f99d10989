package org.evdevia.fancymail.server.api;

import java.util.List;

/** Stand-in: an SMS to queue, from a sender's source number. */
public class SMSDTO {
	private String sender;
	private List<SMSDestinationDTO> destinations;
	private String text;

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public List<SMSDestinationDTO> getDestinations() {
		return destinations;
	}

	public void setDestinations(List<SMSDestinationDTO> destinations) {
		this.destinations = destinations;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
