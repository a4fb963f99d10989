package org.evdevia.login.sql;

/**
 * One user row as JdbcUserDAO reads it. The password is the stored hash with its {ALGO} prefix; it
 * is left null when the query does not select it.
 */
public class UserDTO {
	private String userId;
	private String encryptedPassword;
	private String userName;
	private String eMailAddress;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getEncryptedPassword() {
		return encryptedPassword;
	}

	public void setEncryptedPassword(String encryptedPassword) {
		this.encryptedPassword = encryptedPassword;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String geteMailAddress() {
		return eMailAddress;
	}

	public void seteMailAddress(String eMailAddress) {
		this.eMailAddress = eMailAddress;
	}
}
