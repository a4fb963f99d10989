/*
 * Implements the second factor using mail, SMS and token-checker services that may come and go.
 * LoginServiceListener's registry listeners set and clear them through the bound and unbound
 * callbacks. Each use copies the current references into locals under the object lock, so a
 * concurrent unbind cannot null a service in the middle of a call. One-time codes go by SMS when
 * possible and by mail otherwise, and mayReceiveEphemeralOtp applies the same channel choice. The
 * sender setters must run before the mail and SMS services bind, since binding without a
 * configured sender leaves that channel off.
 */
package org.evdevia.login.adapter.http;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.evdevia.fancymail.server.api.EMailAddressDTO;
import org.evdevia.fancymail.server.api.EMailDTO;
import org.evdevia.fancymail.server.api.EMailSenderDTO;
import org.evdevia.fancymail.server.api.FancyMailServerSMSService;
import org.evdevia.fancymail.server.api.FancyMailServerService;
import org.evdevia.fancymail.server.api.SMSDTO;
import org.evdevia.fancymail.server.api.SMSDestinationDTO;
import org.evdevia.fancymail.server.api.SMSSenderDTO;
import org.evdevia.login.adapter.http.i18n.HttpLoginMessages;
import org.evdevia.util.aop.i18n.Messages;
import org.evdevia.util.sec.DomainPrincipal;
import org.evdevia.util.sec.HashTools;
import org.evdevia.util.sec.MFAPrincipal;
import org.evdevia.util.sec.TokenOtpChecker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MFAServiceImpl implements MFAService {
    private static final Logger log = LoggerFactory.getLogger(MFAServiceImpl.class); 

    private FancyMailServerSMSService smsService;
    private String smsSender;
    private FancyMailServerService mailService;
    private String mailSender;
    private TokenOtpChecker tokenOtpChecker;
    
    public void    tokenOtpCheckerBound(TokenOtpChecker tokenOtpChecker) {
        log.info("Service of type TokenOtpChecker became available, token OTP checks are now activated.");
        synchronized(this) {
            this.tokenOtpChecker = tokenOtpChecker;
        }
    }
    
    /**
     * The checker is cleared only if it is the current one, so a late unbind of an older checker
     * cannot disable a newer one.
     */
    public void    tokenOtpCheckerUnbound(TokenOtpChecker tokenOtpChecker) {
        log.info("Service of type TokenOtpChecker disappeared, token OTP checks are now disabled.");
        synchronized(this) {
            if (this.tokenOtpChecker == tokenOtpChecker)
                this.tokenOtpChecker = null;
        }
    }
    
    /**
     * The checker is read once under the lock. No bound checker, or an IOException during the
     * check, counts as a failed check.
     */
    @Override
    public boolean checkTokenOtp(String otp, String[] tokenIds) {
        TokenOtpChecker checker;
        synchronized(this) {
            checker = tokenOtpChecker;
        }
        if (checker == null)
            return false;
        try {
            return checker.checkOTP(otp, tokenIds);
        } catch (IOException e) {
            log.error("Checking a token OTP failed", e);
            return false;
        }
    }

    /**
     * The sender is looked up, or created if missing, before the service is published under the
     * lock. Without a configured sender the service is not stored, so mail delivery stays off.
     */
    public void mailServiceBound(FancyMailServerService mailService) {
        if (mailSender != null && mailSender.length() > 0) {
            log.info("Service of type FancyMailServerService became available, mail sending is now activated for sender [{}].", mailSender);
            EMailSenderDTO sender = mailService.getSenderAddress(mailSender);
            if (sender == null) {
                log.info("Creating new mail sender for address [{}]", mailSender);
                sender = new EMailSenderDTO();
                sender.setPersonalName("sample.example Login Service");
                sender.setAddress(mailSender);
                mailService.insertSender(sender);
            }
            synchronized(this) {
                this.mailService = mailService;
            }
        } else {
            log.info("Service of type FancyMailServerService became available, but no mail sender is configured, e-mail sending will not be activated.");
        }
    }

    /**
     * The field is cleared whatever instance is passed in.
     */
    public synchronized void mailServiceUnbound(FancyMailServerService mailService) {
        log.info("Service of type FancyMailServerService disappeared, mail sending is now disabled.");
        this.mailService = null;
    }

    /**
     * Follows the same steps as mailServiceBound, using an SMS source number as the sender.
     */
    public void smsServiceBound(FancyMailServerSMSService smsService) {
        if (smsSender != null && smsSender.length() > 0) {
            log.info("Service of type FancyMailServerSMSService became available, SMS sending is now activated for sender [{}].", smsSender);
            SMSSenderDTO sender = smsService.getSenderDto(smsSender);
            if (sender == null) {
                log.info("Creating new SMS sender for source number [{}]", smsSender);
                sender = new SMSSenderDTO();
                sender.setPersonalName("msmasml");
                sender.setSourceNumber(smsSender);
                smsService.insertSender(sender);
            }
            synchronized(this) {
                this.smsService = smsService;
            }
        } else {
            log.info("Service of type FancyMailServerSMSService became available, but no SMS sender is configured, SMS sending will not be activated.");
        }
    }

    /**
     * The field is cleared whatever instance is passed in.
     */
    public synchronized void smsServiceUnbound(FancyMailServerSMSService smsService) {
        log.info("Service of type FancyMailServerSMSService disappeared, SMS sending is now disabled.");
        this.smsService = null;
    }

    /**
     * Returns the code so the caller can compare it later, or null when no code was sent.
     */
    @Override
    public String generateEphemeralOtp(final Locale locale, final String host, final DomainPrincipal principal, final MFAPrincipal mfaPrincipal) {
        final Messages i18n = HttpLoginMessages.getMessages(locale);
        final FancyMailServerSMSService smsService;
        final FancyMailServerService mailService;
        synchronized(this) {
            smsService = this.smsService;
            mailService = this.mailService;
        }
        // Null here means no delivery channel is bound at all, so the user's contact data is not
        // looked at.
        if (smsService == null && mailService == null) {
            log.warn("No service of type FancyMailServerSMSService FancyMailServerService is available, ephemeral OTPs are unavailable.");
            return null;
        }

        final String otp = HashTools.randomSaltSms(8);
        final String mobile = mfaPrincipal.getMobileNumber();
        final String email = principal.getEMailAddress();
        // SMS wins when it is bound and the user has a mobile number. For example, with SMS bound
        // and no mobile number but mail bound and an e-mail address on file, the mail branch sends
        // the code.
        if (smsService != null && mobile != null) {
            final SMSDTO sms = new SMSDTO();
            final List<SMSDestinationDTO> destinations = new ArrayList<>();
            final SMSDestinationDTO dest = new SMSDestinationDTO();
            dest.setDestNumber(mobile);
            dest.setPersonalName(principal.getPrettyName());
            destinations.add(dest);
            sms.setSender(smsSender);    
            sms.setDestinations(destinations);
            // The text is formatted with the user name, host and code, in that order.
            sms.setText(String.format(locale, i18n.getString("emphemeralOtpSms.body"), principal.getName(), host, otp));
            smsService.queueSMS(sms);
        } else if (mailService != null && email != null) {
            final EMailDTO mail = new EMailDTO();
            final EMailAddressDTO dest = new EMailAddressDTO();
            dest.setAddress(email);
            dest.setPersonalName(principal.getPrettyName());
            final List<EMailAddressDTO> to = new ArrayList<>();
            to.add(dest);
            mail.setSender(mailSender);
            mail.setTo(to);
            // The subject takes the user name and host. The body reuses the SMS body key, so both
            // channels carry the same text.
            mail.setSubject(String.format(locale, i18n.getString("emphemeralOtpSms.subject"), principal.getName(), host));
            mail.setBody(String.format(locale, i18n.getString("emphemeralOtpSms.body"), principal.getName(), host, otp));
            mailService.queueMail(mail);
        } else {
            if (smsService != null) {
                if (mailService != null)
                    log.warn("No mobile number or email address for user [{}] to deliver OTP to.", principal.getName());
                else
                    log.warn("No mobile number for user [{}] to deliver OTP to.", principal.getName());
            } else {
                log.warn("No email address for user [{}] to deliver OTP to.", principal.getName());
            }
            return null;
        }
        return otp;
    }

    @Override
    public boolean mayReceiveEphemeralOtp(final DomainPrincipal principal, final MFAPrincipal mfaPrincipal) {
        final FancyMailServerSMSService smsService;
        final FancyMailServerService mailService;
        synchronized(this) {
            smsService = this.smsService;
            mailService = this.mailService;
        }
        final String mobile = mfaPrincipal.getMobileNumber();
        if (smsService != null && mobile != null)
            return true;
        final String email = principal.getEMailAddress();
        return mailService != null && email != null;
    }
    
    public void setSmsSender(String smsSender) {
        this.smsSender = smsSender;
    }
    
    public void setMailSender(String mailSender) {
        this.mailSender = mailSender;
    }
}
