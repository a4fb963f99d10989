/*
 * Schedules a pass every 60 seconds that calls gc() on the authorization state cache and then on
 * the login info cache, for as long as an executor service is bound. Binding again replaces the
 * schedule, and unbinding cancels it; both methods are synchronized so they see and set the same
 * future.
 */
package org.evdevia.login.oauth;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drops expired authorization states and logins every 60 seconds while an executor is bound.
 */
public class GarbageCollector {
	private static final Logger log = LoggerFactory.getLogger(GarbageCollector.class);

	private AuthStateCache authStateCache;
	private LoginInfoCache loginInfoCache;
	private Future<?> future;

	public synchronized void executorServiceBound(ScheduledExecutorService executorService) {
		// Cancels any earlier schedule first, so binding a second executor leaves one task, not
		// two.
		executorServiceUnbound();
		long interval = 60L;
		log.info("Starting OAuth garbage collection to be scheduled each [{}] seconds.", interval);
		// The first pass runs 60 seconds after binding, so both caches must be set by then; as
		// with any scheduleAtFixedRate task, an exception from gc() stops all later passes.
		future = executorService.scheduleAtFixedRate(() -> {
			authStateCache.gc();
			loginInfoCache.gc();
		}, interval, interval, TimeUnit.SECONDS);
	}

	public synchronized void executorServiceUnbound() {
		if (future != null) {
			log.info("Stopping OAuth garbage collection.");
			// false lets a pass that is already running finish instead of interrupting it.
			future.cancel(false);
			future = null;
		}
	}

	public void setAuthStateCache(AuthStateCache authStateCache) {
		this.authStateCache = authStateCache;
	}

	public void setLoginInfoCache(LoginInfoCache loginInfoCache) {
		this.loginInfoCache = loginInfoCache;
	}
}
