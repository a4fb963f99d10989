package org.evdevia.fancymail.server.api;

/** Stand-in: queues mails for sending, from senders it knows. */
public interface FancyMailServerService {
	/** The sender with this address, or null. */
	EMailSenderDTO getSenderAddress(String address);

	void insertSender(EMailSenderDTO sender);

	void queueMail(EMailDTO mail);
}
