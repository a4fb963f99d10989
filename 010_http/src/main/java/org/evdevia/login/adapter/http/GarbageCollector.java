/*
 * Schedules a periodic sweep that asks the page token service and then the login cache to drop
 * their expired entries. Binding an executor starts the schedule and unbinding cancels it. Both
 * setters must have run before the first sweep, because the sweep dereferences both services.
 */
package org.evdevia.login.adapter.http;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drops expired page tokens and logins every 60 seconds while an executor is bound.
 */
public class GarbageCollector {
	private static final Logger log = LoggerFactory.getLogger(GarbageCollector.class);

	private PageTokenServiceImpl pageTokenService;
	private LoginInfoCache loginInfoCache;
	private Future<?> future;

	public synchronized void executorServiceBound(ScheduledExecutorService executorService) {
		// Cancels any schedule left from an earlier binding first, so a rebind never leaves two
		// sweeps running.
		executorServiceUnbound(null);
		long interval = 60L;
		log.info("Starting login garbage collection to be scheduled each [{}] seconds.", interval);
		future = executorService.scheduleAtFixedRate(this::gc, interval, interval, TimeUnit.SECONDS);
	}

	public synchronized void executorServiceUnbound(ScheduledExecutorService executorService) {
		if (future != null) {
			log.info("Stopping login garbage collection.");
			// Passing false lets a sweep that is already running finish.
			future.cancel(false);
			future = null;
		}
	}

	public void gc() {
		pageTokenService.gc();
		loginInfoCache.gc();
	}

	public void setPageTokenService(PageTokenServiceImpl pageTokenService) {
		this.pageTokenService = pageTokenService;
	}

	public void setLoginInfoCache(LoginInfoCache loginInfoCache) {
		this.loginInfoCache = loginInfoCache;
	}
}
