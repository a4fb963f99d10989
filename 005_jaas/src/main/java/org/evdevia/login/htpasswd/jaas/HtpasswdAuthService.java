/*
 * Holds one realm's users, groups and claims in memory and checks passwords against the stored
 * htpasswd hashes. Each data set is loaded either from a file Path, which also records the file's
 * modification time, or from a string, which clears the path so that set is never counted as
 * stale. needsUpdate compares the recorded times with the files on disk so the caller can build a
 * fresh instance; nothing here reloads in place. authenticate reads htUsers, while getUserGroups
 * and getUserClaims hand out read-only views of the group and claim maps.
 */
package org.evdevia.login.htpasswd.jaas;

import com.fasterxml.jackson.core.exc.StreamReadException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DatabindException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.Crypt;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.codec.digest.Md5Crypt;
import org.mindrot.jbcrypt.BCrypt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HtpasswdAuthService implements IHtpasswdAuthService {
	private static final Logger log = LoggerFactory.getLogger(HtpasswdAuthService.class);

	/**
	 * Username to the stored hash string exactly as the htpasswd data gives it, scheme prefix
	 * included.
	 */
	private final Map<String, String> htUsers = new HashMap<>();
	/**
	 * Username to every group line that names that user; a missing key means the user is in no
	 * group.
	 */
	private final Map<String, List<HtpasswdGroup>> htGroups = new HashMap<>();
	/**
	 * Username to claim name to claim value, parsed from the JSON claims data.
	 */
	private final Map<String, Map<String, String>> htClaims = new HashMap<>();

	/**
	 * Null after readString, which makes needsUpdate answer false before any file is checked.
	 */
	private Path htpasswdPath;
	/**
	 * Modification time taken just before reading; null when the file was missing or the users
	 * came from a string, and modifiedAfter treats null as changed.
	 */
	private FileTime lastModified;
	
	/**
	 * The two pairs below play the same roles as htpasswdPath and lastModified, for the group file
	 * and for the claims file.
	 */
	private Path groupPath;
	private FileTime groupLastModified;
	
	private Path claimsPath;
	private FileTime claimsLastModified;
	
	/**
	 * Picks the check by the stored value's prefix: bcrypt, Apache MD5 (recomputed with the salt
	 * taken from the stored value and compared in full), unsalted SHA-1, and otherwise
	 * commons-codec Crypt.crypt with the stored value as salt; an unknown user or a mismatch gives
	 * false.
	 */
	@Override
	public boolean authenticate(final String username, final char[] password) {
		String storedPwd = htUsers.get(username);
		boolean authenticated = false;
		if (storedPwd != null) {
			// Every hashing call below takes a String, so the char array is turned into one here.
			final String passwd = new String(password);
			// jBCrypt is handed the hash re-prefixed with $2a$, so $2y$ and $2a$ entries are
			// checked the same way.
			if (storedPwd.startsWith("$2y$") || storedPwd.startsWith("$2a$")) { 
				// BCrypt
				if (BCrypt.checkpw(passwd, "$2a$" + storedPwd.substring(4))) {
					if (log.isDebugEnabled()) {
						log.debug("BCrypt encoded password matched for user [{}]", username);
					}
					authenticated = true;
				}
			} else if (storedPwd.startsWith("$apr1$")) {
				// MD5 encoded with salt
				if (storedPwd.equals(Md5Crypt.apr1Crypt(passwd, storedPwd))) {
					if (log.isDebugEnabled()) {
						log.debug("Apache MD5 encoded password matched for user [{}]", username);
					}
					authenticated = true;
				}
			} else if (storedPwd.startsWith("{SHA}")) {
				// SHA-1 encoded, without salt (!)
				String passwd64 = Base64.encodeBase64String(DigestUtils.sha1(passwd));
				// A SHA-1 digest is 20 bytes, so the Base64 text compared after the 5-character
				// {SHA} prefix is 28 characters long.
				if (storedPwd.substring("{SHA}".length()).equals(passwd64)) {
					if (log.isDebugEnabled()) {
						log.debug("Unsalted SHA-1 encoded password matched for user [{}]", username);
					}
					authenticated = true;
				}
			} else if (storedPwd.equals(Crypt.crypt(passwd, storedPwd))) {
				// System crypt
				if (log.isDebugEnabled()) {
					log.debug("Libc crypt encoded password matched for user [{}]", username);
				}
				authenticated = true;
			} else if (log.isDebugEnabled()) {
				log.debug("Password for user [{}] did not match", username);
			}
		} else if (log.isDebugEnabled()) {
			log.debug("User [{}] not found in file [{}]", username, htpasswdPath);
		}
		return authenticated;
	}
	
	/**
	 * Returns null rather than an empty list for a user no group names; HtpasswdLoginModule tests
	 * for null before using the result.
	 */
	@Override
	public List<HtpasswdGroup> getUserGroups(String username) {
		List<HtpasswdGroup> groups = htGroups.get(username);
		if (groups == null)
			return null;
		return Collections.unmodifiableList(groups);
	}
	
	/**
	 * Returns null for a user absent from the claims data, otherwise a read-only view of that
	 * user's claims.
	 */
	@Override
	public Map<String, String> getUserClaims(String username) {
		Map<String, String> claims = htClaims.get(username);
		if (claims == null)
			return null;
		return Collections.unmodifiableMap(claims);
	}

	/**
	 * Replaces the users with parsed content; clearing htpasswdPath and lastModified marks the
	 * data as not file-backed, so needsUpdate returns false from then on.
	 */
	public void readString(String fileContent) {
		this.htpasswdPath = null;
		this.htUsers.clear();
		this.lastModified = null;
		try (StringReader reader = new StringReader(fileContent)) {
			htUsers.putAll(HtpasswdFileHelper.readHtpasswdFile(reader));
		} catch (IOException e) {
			log.error("Failed to read htpasswd file content", e);
		}
	}

	/**
	 * Clears the users first, so a missing file leaves the realm with no users and a null
	 * lastModified, and the file appearing later makes needsUpdate report a change.
	 */
	public void read(Path file) {
		this.htpasswdPath = file;
		this.htUsers.clear();
		if (Files.exists(this.htpasswdPath)) {
			try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
				// Recorded before parsing, so a write landing during the read leaves a newer file
				// time and forces another reload.
				lastModified = Files.getLastModifiedTime(this.htpasswdPath);
				htUsers.putAll(HtpasswdFileHelper.readHtpasswdFile(reader));
				log.info("Successfully read [{}] user entries from htpasswd file [{}]", htUsers.size(),
						this.htpasswdPath);
			} catch (Exception e) {
				log.error("Failed to read htpasswd file [" + this.htpasswdPath + "]", e);
			}
		} else {
			log.warn("htpasswd file [{}] does not exist.", htpasswdPath);
			lastModified = null;
		}
	}
	
	/**
	 * Appends to the user's list, creating it on first use; a user named twice, on one line or on
	 * two lines for the same group, gets two entries.
	 */
	private void addUserToGroup(HtpasswdGroup gn, String user) {
		List<HtpasswdGroup> groups = this.htGroups.get(user);
		if (groups == null) {
			groups = new ArrayList<>();
			this.htGroups.put(user, groups);
		}
		groups.add(gn);
	}
	
	/**
	 * Parses lines of the form group: user1, user2, skipping blank and # lines; matches() needs
	 * the whole line, so a second colon or an empty user part makes the line be ignored. Example:
	 * "admins: alice , bob" gives both alice and bob the group admins, since the list is trimmed
	 * and split on commas with their surrounding spaces.
	 */
	private void readGroupReader(final Reader file) {
		final Pattern entry = Pattern.compile("^([^:]+):([^:]+)");
		try (Scanner scanner = new Scanner(file)) {
			while(scanner.hasNextLine()) {
				String line = scanner.nextLine().trim();
				if (line.isEmpty() || line.startsWith("#"))
					continue;
				Matcher m = entry.matcher(line);
				if (m.matches()) {
					HtpasswdGroup gn = new HtpasswdGroup(m.group(1));
					String[] users = m.group(2).trim().split("\\s*,\\s*");
					for (String user : users) {
						// Drops the empty piece a leading comma leaves, as in ",alice"; split
						// already drops trailing empty pieces.
						if (!user.isEmpty())
							addUserToGroup(gn, user);
					}
				}
			}
		}
	}
	
	/**
	 * String form of readGroupPath: nulling the path and time means group data never counts as
	 * stale.
	 */
	public void readGroupString(String fileContent) {
		groupPath = null;
		this.groupLastModified = null;
		this.htGroups.clear();
		try {
			readGroupReader(new StringReader(fileContent));
			log.info("Successfully read groups from group file [{}]", fileContent);
		} catch (Exception e) {
			log.error("Failed to read group file [{}]", fileContent, e);
		}
	}
	
	/**
	 * Clears the groups, then loads the file if present; a null or missing path leaves groups
	 * empty with a null time, and errors from the existence or time checks land in the outer
	 * catch.
	 */
	public void readGroupPath(Path file) {
		this.groupPath = file;
		this.htGroups.clear();
		try {
			if (groupPath != null && Files.exists(groupPath)) {
				// As in read, the time is taken before parsing.
				groupLastModified = Files.getLastModifiedTime(groupPath);
				try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
					readGroupReader(reader);
					log.info("Successfully read groups from group file [{}]", groupPath);
				} catch (Exception e) {
					log.error("Failed to read group file [{}]", groupPath, e);
				}
			} else {
				log.warn("group file [{}] does not exist.", groupPath);
				this.groupLastModified = null;
			}
		} catch (Exception e) {
			log.error("Failed to check group file [" + groupPath + "]", e);
			groupLastModified = null;
		}
	}
	
	/**
	 * Example claims file:
	 * 
	 * <pre>
	 * {
	 *     "exampleuser" : {
	 *         "first_name" : "Example",
	 *         "last_name" : "User",
	 *         "preferred_username" : "exampleuser",
	 *         "email" : "exampleuser@example.com"
	 *     },
	 *     "otherexampleuser" : {
	 *         "first_name" : "Other",
	 *         "last_name" : "User",
	 *         "preferred_username" : "otherexampleuser",
	 *         "email" : "otherexampleuser@example.com"
	 *     }
	 * }
	 * </pre>
	 * 
	 * @param reader
	 * @throws StreamReadException
	 * @throws DatabindException
	 * @throws IOException
	 */
	private void readClaimsReader(final Reader reader) throws StreamReadException, DatabindException, IOException {
		// Adds to htClaims instead of replacing it, so both callers clear the map first; a claim
		// value that is a nested object does not fit the string-map type and makes Jackson throw,
		// which the callers log.
		ObjectMapper mapper = new ObjectMapper();
		final TypeReference<Map<String, Map<String, String>>> typeRef = new TypeReference<Map<String, Map<String, String>>>() {};
		Map<String, Map<String, String>> claims = mapper.readValue(reader, typeRef);
		htClaims.putAll(claims);		
	}
	
	/**
	 * Same pattern as readGroupString, applied to the JSON claims content.
	 */
	public void readClaimsString(String fileContent) {
		claimsPath = null;
		this.claimsLastModified = null;
		this.htClaims.clear();
		try {
			readClaimsReader(new StringReader(fileContent));
			log.info("Successfully read [{}] entries from claims file [{}]", htClaims.size(), fileContent);
		} catch (Exception e) {
			log.error("Failed to read claims file [{}]", fileContent, e);
		}
	}
	
	/**
	 * Mirrors readGroupPath for the claims file, including the null-path and missing-file
	 * handling.
	 */
	public void readClaimsPath(Path file) {
		this.claimsPath = file;
		this.htClaims.clear();
		try {
			if (claimsPath != null && Files.exists(claimsPath)) {
				claimsLastModified = Files.getLastModifiedTime(claimsPath);
				try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
					readClaimsReader(reader);
					log.info("Successfully read [{}] entries from claims file [{}]", htClaims.size(), claimsPath);
				} catch (Exception e) {
					log.error("Failed to read claims file [{}]", claimsPath, e);
				}
			} else {
				log.warn("claims file [{}] does not exist.", claimsPath);
				this.claimsLastModified = null;
			}
		} catch (Exception e) {
			log.error("Failed to check claims file [" + claimsPath + "]", e);
			claimsLastModified = null;
		}
	}

	public int getNumberHtpasswdUsers() {
		return htUsers.size();
	}

	/**
	 * True when the file's time is later than the recorded one, or when nothing was recorded; if
	 * the time cannot be read it answers false and the loaded data stays.
	 */
	private final boolean modifiedAfter(Path path, FileTime instant) {
		if (instant == null)
			// File was not existing, now it does, need reload
			return true;
		try {
			FileTime lastMod = Files.getLastModifiedTime(path);
			return lastMod.compareTo(instant) > 0;
		} catch (IOException e) {
			log.warn("Failed to check file [{}], keeping old content", path, e);
		}
		return false;
	}

	/**
	 * Checks htpasswd, then group, then claims, each against its own recorded time; a file that
	 * appeared, disappeared or got a newer time makes the service stale.
	 */
	public boolean needsUpdate() {
		if (this.htpasswdPath == null)
			return false;
		if (Files.exists(htpasswdPath)) {
			if (modifiedAfter(htpasswdPath, lastModified))
				return true;
		} else if (lastModified != null)
			// File was existing, now it does not, needs reload
			return true;
		
		// A null groupPath with a null time falls through to the claims check.
		if (groupPath != null && Files.exists(groupPath)) {
			if (modifiedAfter(groupPath, groupLastModified))
				return true;
		} else if (groupLastModified != null)
			// File was existing, now it does not, needs reload
			return true;
		
		if (claimsPath == null)
			return false;
		if (Files.exists(claimsPath))
			return modifiedAfter(claimsPath, claimsLastModified);
		// A claims file missing now counts as a change only if it had been loaded from disk
		// before.
		return claimsLastModified != null;
	}

	public Path getHtpasswdPath() {
		return htpasswdPath;
	}
	
	public Path getGroupPath() {
		return groupPath;
	}
	
	public Path getClaimsPath() {
		return claimsPath;
	}

	public FileTime getLastModified() {
		return lastModified;
	}
	
	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + htpasswdPath + "]";
	}
}
