package org.evdevia.fancymail.server.spool;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.evdevia.fancymail.server.api.EMailDTO;
import org.evdevia.fancymail.server.api.EMailSenderDTO;
import org.evdevia.fancymail.server.api.FancyMailServerSMSService;
import org.evdevia.fancymail.server.api.FancyMailServerService;
import org.evdevia.fancymail.server.api.SMSDTO;
import org.evdevia.fancymail.server.api.SMSSenderDTO;

/**
 * Stand-in for the fancymail server's mail and SMS queues: each queued mail or SMS of a known
 * sender is written as a text file (headers, blank line, text) into the spool folder.
 */
public class SpoolFancyMailService implements FancyMailServerService, FancyMailServerSMSService {
	private final Path spoolDir;
	private final Map<String, EMailSenderDTO> mailSenders = new ConcurrentHashMap<>();
	private final Map<String, SMSSenderDTO> smsSenders = new ConcurrentHashMap<>();
	private final AtomicLong counter = new AtomicLong();

	public SpoolFancyMailService(Path spoolDir) {
		this.spoolDir = spoolDir;
	}

	@Override
	public EMailSenderDTO getSenderAddress(String address) {
		return mailSenders.get(address);
	}

	@Override
	public void insertSender(EMailSenderDTO sender) {
		mailSenders.put(sender.getAddress(), sender);
	}

	@Override
	public SMSSenderDTO getSenderDto(String sourceNumber) {
		return smsSenders.get(sourceNumber);
	}

	@Override
	public void insertSender(SMSSenderDTO sender) {
		smsSenders.put(sender.getSourceNumber(), sender);
	}

	@Override
	public void queueMail(EMailDTO mail) {
		EMailSenderDTO sender = mailSenders.get(mail.getSender());
		if (sender == null)
			throw new IllegalArgumentException("Unknown mail sender [" + mail.getSender() + "]");
		String to = mail.getTo().stream().map(a -> a.getPersonalName() + " <" + a.getAddress() + ">").collect(Collectors.joining(", "));
		write("mail", "From: " + sender.getPersonalName() + " <" + sender.getAddress() + ">\nTo: " + to + "\nSubject: "
				+ mail.getSubject() + "\n\n" + mail.getBody() + "\n");
	}

	@Override
	public void queueSMS(SMSDTO sms) {
		SMSSenderDTO sender = smsSenders.get(sms.getSender());
		if (sender == null)
			throw new IllegalArgumentException("Unknown SMS sender [" + sms.getSender() + "]");
		String to = sms.getDestinations().stream().map(d -> d.getPersonalName() + " <" + d.getDestNumber() + ">").collect(Collectors.joining(", "));
		write("sms", "From: " + sender.getSourceNumber() + "\nTo: " + to + "\n\n" + sms.getText() + "\n");
	}

	private void write(String kind, String text) {
		try {
			Files.createDirectories(spoolDir);
			Files.writeString(spoolDir.resolve(System.currentTimeMillis() + "-" + counter.incrementAndGet() + "." + kind), text);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
