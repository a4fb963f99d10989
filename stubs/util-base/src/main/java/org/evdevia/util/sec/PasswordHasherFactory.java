package org.evdevia.util.sec;

/** Stand-in: gives the hasher for an algorithm name, or null for an unknown one. */
public interface PasswordHasherFactory {
	PasswordHasher getPasswordHasher(String algorithmName);
}
