package org.evdevia.util.sec;

import java.io.IOException;

/** Stand-in: checks a hardware token's one-time password against the user's known token ids. */
public interface TokenOtpChecker {
	boolean checkOTP(String otp, String[] knownIds) throws IOException;
}
