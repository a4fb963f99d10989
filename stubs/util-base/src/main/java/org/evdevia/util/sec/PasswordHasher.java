package org.evdevia.util.sec;

/** Stand-in: hashes passwords as "{ALGORITHM}hash" and checks them. */
public interface PasswordHasher {
	String hashPassword(String password);

	boolean checkPassword(String password, String storedPassword);
}
