package org.evdevia.util.sec;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;

import org.apache.commons.codec.digest.Crypt;

/**
 * Stand-in: the hashers CRYPT (crypt(3), SHA-512 for new hashes), SSHA1 (salted SHA-1, base64 of
 * digest and salt) and PLAIN; each stored value starts with "{ALGORITHM}".
 */
public class HasherFactory implements PasswordHasherFactory {

	@Override
	public PasswordHasher getPasswordHasher(String algorithmName) {
		switch (algorithmName) {
		case "CRYPT":
			return hasher("CRYPT", p -> Crypt.crypt(p), (p, h) -> Crypt.crypt(p, h).equals(h));
		case "SSHA1":
			return hasher("SSHA1", p -> ssha1(p, HashTools.randomSalt(8, "0123456789abcdef").getBytes(StandardCharsets.US_ASCII)),
					(p, h) -> {
						byte[] stored = Base64.getDecoder().decode(h);
						return ssha1(p, Arrays.copyOfRange(stored, 20, stored.length)).equals(h);
					});
		case "PLAIN":
			return hasher("PLAIN", p -> p, String::equals);
		default:
			return null;
		}
	}

	private interface Check {
		boolean matches(String password, String hash);
	}

	private static PasswordHasher hasher(String name, java.util.function.UnaryOperator<String> hash, Check check) {
		String prefix = "{" + name + "}";
		return new PasswordHasher() {
			@Override
			public String hashPassword(String password) {
				return prefix + hash.apply(password);
			}

			@Override
			public boolean checkPassword(String password, String storedPassword) {
				return storedPassword.startsWith(prefix) && check.matches(password, storedPassword.substring(prefix.length()));
			}
		};
	}

	private static String ssha1(String password, byte[] salt) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(password.getBytes(StandardCharsets.UTF_8));
			md.update(salt);
			byte[] digest = md.digest();
			byte[] out = Arrays.copyOf(digest, digest.length + salt.length);
			System.arraycopy(salt, 0, out, digest.length, salt.length);
			return Base64.getEncoder().encodeToString(out);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
