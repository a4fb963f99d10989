package org.evdevia.fancymail.server.api;

/** Stand-in: a mail sender: its address and the name shown with it. */
public class EMailSenderDTO extends EMailAddressDTO {
}
