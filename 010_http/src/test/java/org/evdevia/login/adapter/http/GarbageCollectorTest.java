/*
 * Wires a login cache and a page token service into a GarbageCollector, with both sharing one
 * token generator, and calls gc directly. It checks that expired logins and tokens go, live ones
 * stay, and the token cap evicts the oldest.
 */
package org.evdevia.login.adapter.http;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.evdevia.svc.api.ConfigWrapper;
import org.evdevia.util.sec.DomainPrincipal;
import org.junit.jupiter.api.Test;

class GarbageCollectorTest {
	private static final DomainPrincipal ALICE = new DomainPrincipal() {
		public String getName() { return "ex/alice"; }
		public String getUserName() { return "alice"; }
		public String getDomain() { return "ex"; }
		public String getPrettyName() { return "Alice"; }
		public String getEMailAddress() { return null; }
	};

	@Test
	void expiredLoginsAndPageTokensAreCollectedAndTheOldestTokensGiveWay() {
		var tokenGenerator = new TokenGenerator();
		var loginInfoCache = new LoginInfoCache();
		loginInfoCache.setTokenGenerator(tokenGenerator);
		var pageTokens = new PageTokenServiceImpl();
		pageTokens.setTokenGenerator(tokenGenerator);
		// With a cap of 2, the third getPageToken call below removes the first token as it is
		// inserted, before any sweep runs.
		pageTokens.accept(new ConfigWrapper(Map.of("maxPageTokens", "2")));
		var gc = new GarbageCollector();
		gc.setLoginInfoCache(loginInfoCache);
		gc.setPageTokenService(pageTokens);

		var state = new MFAState(ALICE, List.of(), MFAState.State.AUTHENTICATED);
		// The two logins differ only in the 0 versus 60000 argument, and only the first is
		// expected to be collected.
		String old = loginInfoCache.createLoginInfo(null, "m", state, Locale.ENGLISH, null, 0, false).getSessionId();
		String live = loginInfoCache.createLoginInfo(null, "m", state, Locale.ENGLISH, null, 60000, false).getSessionId();
		String first = pageTokens.getPageToken(null);
		String second = pageTokens.getPageToken(null);
		String third = pageTokens.getPageToken(null);
		gc.gc();
		assertNull(loginInfoCache.getLoginInfo(old));
		assertNotNull(loginInfoCache.getLoginInfo(live));
		assertFalse(pageTokens.checkPageToken(null, first));
		assertTrue(pageTokens.checkPageToken(null, second) && pageTokens.checkPageToken(null, third));

		// A sessionTimeout of 0 makes the page token lifetime 0 ms, so the next token expires as
		// it is made. This accept also resets maxPageTokens to its default, since accept reads
		// both keys.
		pageTokens.accept(new ConfigWrapper(Map.of("sessionTimeout", "0")));
		String expired = pageTokens.getPageToken(null);
		gc.gc();
		assertFalse(pageTokens.checkPageToken(null, expired));
	}
}
