package org.evdevia.fancymail.server.api;

/** Stand-in: queues SMS for sending, from senders it knows. */
public interface FancyMailServerSMSService {
	/** The sender with this source number, or null. */
	SMSSenderDTO getSenderDto(String sourceNumber);

	void insertSender(SMSSenderDTO sender);

	void queueSMS(SMSDTO sms);
}
