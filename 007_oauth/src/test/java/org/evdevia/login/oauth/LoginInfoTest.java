/*
 * Checks that a new LoginInfo, which holds no credentials yet, makes checkTokenValidity(0) throw
 * TimeoutException instead of returning normally.
 */
package org.evdevia.login.oauth;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.Test;

class LoginInfoTest {
	@Test
	void tokenCheckBeforeAnyCredentialsTimesOut() {
		LoginInfo loginInfo = new LoginInfo("session", Locale.ENGLISH, TimeZone.getTimeZone("UTC"));
		assertThrows(TimeoutException.class, () -> loginInfo.checkTokenValidity(0));
	}
}
