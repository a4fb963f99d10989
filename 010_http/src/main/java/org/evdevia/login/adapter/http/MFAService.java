/*
 * Second-factor contract: sending a one-time code to a user, telling whether a user can receive
 * one, and checking a token OTP against token ids.
 */
package org.evdevia.login.adapter.http;

import java.util.Locale;

import org.evdevia.util.sec.DomainPrincipal;
import org.evdevia.util.sec.MFAPrincipal;

public interface MFAService {
    String generateEphemeralOtp(final Locale locale, final String host, final DomainPrincipal principal, MFAPrincipal mfaPrincipal);
    boolean mayReceiveEphemeralOtp(final DomainPrincipal principal, MFAPrincipal mfaPrincipal);
    boolean checkTokenOtp(String otp, String[] tokenIds);
}
