package org.evdevia.util.sched;

/** Stand-in: a job that tells, before each run, how long to wait for it; null ends it. */
public interface ITimedJob {
	/** Milliseconds until the next run, or null for none. */
	Long getNextExecutionDelay();
}
