package org.evdevia.util.sec;

/** Stand-in: a principal that carries what a second factor needs. */
public interface MFAPrincipal {
	String getMobileNumber();

	String[] getTokenIds();
}
