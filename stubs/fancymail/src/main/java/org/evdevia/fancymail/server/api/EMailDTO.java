package org.evdevia.fancymail.server.api;

import java.util.List;

/** Stand-in: a mail to queue, from a sender's address. */
public class EMailDTO {
	private String sender;
	private List<EMailAddressDTO> to;
	private String subject;
	private String body;

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public List<EMailAddressDTO> getTo() {
		return to;
	}

	public void setTo(List<EMailAddressDTO> to) {
		this.to = to;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}
}
