package org.evdevia.svc.api;

import java.util.concurrent.ScheduledExecutorService;

/** Stand-in: the host's shared scheduled executor. */
public interface CoreService {
	ScheduledExecutorService getScheduledExecutorService();
}
