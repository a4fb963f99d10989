/*
 * Coordinates one groups query shared by concurrent requests. The first caller of waitForResult
 * gets null and must run the query, then call setResult or setError. Later callers block until
 * then, up to their timeout. expiry is read by callers to judge staleness, and setError can
 * shorten or extend it.
 */
package org.evdevia.login.ldap;

import java.util.List;

import javax.naming.NamingException;

import org.evdevia.util.sec.DomainGroup;

public class GroupInfo {
	
	private Boolean pending;
	private String errorMsg;
	private List<DomainGroup> groups;
	private long expiry;
	
	public GroupInfo(long expiry) {
		this.expiry = expiry;
	}
	
	public synchronized long getExpiry() {
		return expiry;
	}
	
	/**
	 * A null pending marks the slot as unclaimed. A timeout of 0 waits without limit. Only one
	 * wait is made, so a caller still pending after it returns gets the timeout exception.
	 */
	public synchronized List<DomainGroup> waitForResult(long timeout) throws NamingException, InterruptedException {
		if (pending == null) {
			pending = true;
			return null;
		}
		if (pending)
			wait(timeout);
		if (pending)
			throw new NamingException("Wait for LDAP groups query timed out.");
		if (groups == null)
			throw new NamingException("LDAP groups query failed in a concurrent request: " + errorMsg);
		return groups;
	}

	public synchronized void setResult(List<DomainGroup> groups) {
		this.groups = groups;
		this.pending = false;
		notifyAll();
	}
	
	public synchronized void setError(String errorMsg, long expiry) {
		this.errorMsg = errorMsg;
		this.expiry = expiry;
		this.pending = false;
		notifyAll();
	}
	
	@Override
	public int hashCode() {
		return super.hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		return super.equals(obj);
	}
}
