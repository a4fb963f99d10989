package org.evdevia.util.sched;

import java.util.UUID;

/** Stand-in: runs timed jobs, each again after the delay it asks for, until it asks for none. */
public interface IOneTimeScheduler {
	<J extends ITimedJob & Runnable> UUID scheduleJob(J job);

	void cancelJob(UUID jobId, boolean mayInterruptIfRunning);
}
