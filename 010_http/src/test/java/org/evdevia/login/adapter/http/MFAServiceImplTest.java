/*
 * Checks that checkTokenOtp returns false on a freshly constructed MFAServiceImpl with nothing
 * bound.
 */
package org.evdevia.login.adapter.http;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class MFAServiceImplTest {
	@Test
	void tokenOtpFailsWhileNoCheckerIsBound() {
		assertFalse(new MFAServiceImpl().checkTokenOtp("cccccccccccbgood", new String[] { "cccccccccccb" }));
	}
}
