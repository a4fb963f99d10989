/*
 * Holds group info buckets keyed by domain and user name in a concurrent map, each living until
 * its own expiry time. Expired buckets are dropped when looked up, and also by a sweep that runs
 * every 60 seconds while a scheduled executor is bound. Binding a new executor cancels any earlier
 * sweep first, so at most one sweep task is scheduled.
 */
package org.evdevia.login.ldap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.evdevia.util.lang.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupInfoCacheImpl implements GroupInfoCache {
	private static final Logger log = LoggerFactory.getLogger(GroupInfoCacheImpl.class);
	private final ConcurrentMap<Pair<String,String>, GroupInfo> cache = new ConcurrentHashMap<Pair<String,String>, GroupInfo>();
	private ScheduledExecutorService executorService;
	private Future<?> future;
	
	private void cancelFuture() {
		if (future != null) {
			log.info("Stopping group info garbage collection.");
			future.cancel(true);
			future = null;
		}		
	}
	
	/**
	 * A null executor just stops the sweep. The first run comes 60 seconds after binding, then
	 * every 60 seconds; cancel(true) may interrupt a sweep in progress.
	 */
	public void executorServiceBound(ScheduledExecutorService executorService) {
		cancelFuture();
		this.executorService = executorService;
		if (this.executorService != null) {
			long interval = 60L;
			log.info("Starting group info garbage collection to be scheduled each [{}] seconds.", interval);
			future = this.executorService.scheduleAtFixedRate(new Runnable() {
				@Override
				public void run() {
					gc();
				}}, interval, interval, TimeUnit.SECONDS);
		}
	}
	
	public void executorServiceUnbound(ScheduledExecutorService executorService) {
		cancelFuture();
		this.executorService = null;
	}

	@Override
	public GroupInfo getGroupInfo(String domain, String userName, long expiry) {
		Pair<String, String> key = new Pair<String, String>(domain, userName);
		final long now = System.currentTimeMillis();
		GroupInfo ret = this.cache.get(key);
		if (ret != null && ret.getExpiry() < now) {
			if (log.isDebugEnabled())
				log.debug("Group info bucket for [{}/{}] timed out, deleting it.", key.getFirst(), key.getSecond());
			// Conditional remove deletes only this exact bucket, so a fresh one another thread put
			// in meanwhile survives.
			this.cache.remove(key, ret);
			ret = null;
		}
		
		if (ret == null) {
			// computeIfAbsent lets concurrent callers for the same key end up sharing one bucket.
			ret = this.cache.computeIfAbsent(key, k -> {
				if (log.isDebugEnabled())
					log.debug("Creating new group info bucket for [{}/{}]", k.getFirst(), k.getSecond());
				return new GroupInfo(expiry);
			});
		}
	
		return ret;
	}
	
	/**
	 * Collects expired entries first, then removes each only if still mapped to the same bucket;
	 * replaced entries stay, so ndelete can be below the detected count.
	 */
	public void gc() {
		long now = System.currentTimeMillis();
		if (log.isDebugEnabled())
			log.debug("Starting group info cache garbage collector...");
		List<Map.Entry<Pair<String, String>, GroupInfo>> deleteEntries = new ArrayList<Map.Entry<Pair<String,String>,GroupInfo>>();
		for (Map.Entry<Pair<String, String>, GroupInfo> e : this.cache.entrySet()) {
			if (e.getValue() != null && e.getValue().getExpiry() < now)
				deleteEntries.add(e);
		}
		if (log.isDebugEnabled())
			log.debug("Group info cache garbage collector detected [{}] outdated buckets.", deleteEntries.size());
		int ndelete = 0;
		for (Map.Entry<Pair<String, String>, GroupInfo> e : deleteEntries) {
			Pair<String, String> k = e.getKey();
			if (this.cache.remove(k, e.getValue())) {
				if (log.isDebugEnabled())
					log.debug("Deleting outdated group info bucket [{}/{}].", k.getFirst(), k.getSecond());
				++ndelete;
			}
		}
		if (deleteEntries.size() > 0)
			log.info("Garbage collected [{}/{}] outdated group info cache entries.", ndelete, deleteEntries.size());
	}
	

}
