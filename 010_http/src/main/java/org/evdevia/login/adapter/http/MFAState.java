package org.evdevia.login.adapter.http;

import java.util.List;

import org.evdevia.util.sec.DomainGroup;
import org.evdevia.util.sec.DomainPrincipal;

/**
 * How far one user's login through one mechanism has come: the password is checked, then a token
 * OTP or an OTP sent by SMS or mail may still be expected before the login is complete.
 */
public class MFAState {
	public enum State {
		TOKEN_PENDING,
		EPHEMERAL_PENDING,
		AUTHENTICATED
	}

	private final DomainPrincipal principal;
	private final List<DomainGroup> groups;
	private State state;
	private String ephemeralOtp;
	private long ephemeralOtpExpires;

	public MFAState(DomainPrincipal principal, List<DomainGroup> groups, State state) {
		this.principal = principal;
		this.groups = groups;
		this.state = state;
	}

	public DomainPrincipal getPrincipal() {
		return principal;
	}

	public List<DomainGroup> getGroups() {
		return groups;
	}

	public synchronized State getState() {
		return state;
	}

	public synchronized void setAuthenticated() {
		state = State.AUTHENTICATED;
		ephemeralOtp = null;
	}

	/** Expects otp from now on, until expires (epoch milliseconds). */
	public synchronized void setEphemeralOtp(String otp, long expires) {
		state = State.EPHEMERAL_PENDING;
		ephemeralOtp = otp;
		ephemeralOtpExpires = expires;
	}

	/** True when otp is the one expected and has not expired. */
	public synchronized boolean checkEphemeralOtp(String otp) {
		return state == State.EPHEMERAL_PENDING && ephemeralOtp != null && ephemeralOtp.equals(otp)
				&& System.currentTimeMillis() < ephemeralOtpExpires;
	}
}
