/*
 * Runs each job after the delay it reports, then asks again, until it reports null or cancelJob
 * drops its id from the futures map.
 */
package org.evdevia.util.sched;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** Stand-in: an IOneTimeScheduler on a ScheduledExecutorService. */
public class OneTimeScheduler implements IOneTimeScheduler {
	private final ScheduledExecutorService executor;
	private final Map<UUID, Future<?>> futures = new ConcurrentHashMap<>();

	public OneTimeScheduler(ScheduledExecutorService executor) {
		this.executor = executor;
	}

	@Override
	public <J extends ITimedJob & Runnable> UUID scheduleJob(J job) {
		UUID jobId = UUID.randomUUID();
		scheduleNext(jobId, job);
		return jobId;
	}

	private <J extends ITimedJob & Runnable> void scheduleNext(UUID jobId, J job) {
		Long delay = job.getNextExecutionDelay();
		if (delay == null) {
			futures.remove(jobId);
			return;
		}
		futures.put(jobId, executor.schedule(() -> {
			job.run();
			if (futures.containsKey(jobId))
				scheduleNext(jobId, job);
		}, Math.max(0L, delay), TimeUnit.MILLISECONDS));
	}

	@Override
	public void cancelJob(UUID jobId, boolean mayInterruptIfRunning) {
		Future<?> future = futures.remove(jobId);
		if (future != null)
			future.cancel(mayInterruptIfRunning);
	}
}
