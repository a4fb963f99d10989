/*
 * Mutable holder for one login domain's settings. The domain name and data-source name are fixed
 * at construction; a password algorithm name and five SQL texts start as null until their setters
 * run. JdbcUserDAO reads the SQL texts on every call, so a setter change applies to its next
 * query.
 */
package org.evdevia.login.sql;

public class DomainConfig {
	public static final String PASSWORD_ALGORITHM_CRYPT = "CRYPT";
	public static final String PASSWORD_ALGORITHM_SSHA1 = "SSHA1";
	public static final String PASSWORD_ALGORITHM_PLAIN = "PLAIN";
	public static final String DEFAULT_DEACTIVATEUSER_STATEMENT = "UPDATE USERS SET PASSWORD='{disabled}' WHERE USERID=?";
	public static final String DEFAULT_GROUPSBYUSERID_QUERY = "SELECT g.GROUPID, g.GROUPNAME "
			+ "FROM GROUPS AS g, USERS AS u, GROUPMEMBERSHIPS AS m " + "WHERE u.USERID=? "
			+ "AND m.USER_ID = u.ID " + " AND g.ID = m.GROUP_ID";
	public static final String DEFAULT_SETUSERPASSWORD_STATEMENT = "UPDATE USERS SET PASSWORD=? WHERE USERID=?";
	public static final String DEFAULT_USERBYUSERID_QUERY = "SELECT USERID, PASSWORD, USERNAME, EMAIL "
			+ "FROM USERS WHERE USERID=?";
	public static final String DEFAULT_USERSBYGROUPID_QUERY = "SELECT u.USERID, u.USERNAME, u.EMAIL "
			+ "FROM GROUPS AS g, USERS AS u, GROUPMEMBERSHIPS AS m "
			+ "WHERE g.GROUPID=? AND m.GROUP_ID = g.ID " + "AND u.ID = m.USER_ID";

	private String domain;
	private String dataSourceName;
	private String defaultPasswordAlgorithm;
	/**
	 * Takes the user id as its only parameter; the number of rows it updates is not checked.
	 */
	private String deactivateUserStatement;
	/**
	 * Takes a user id as its only parameter; result columns 1 and 2 must be group id and group
	 * name.
	 */
	private String groupsByUserIdQuery;
	/**
	 * Executed with the new password as parameter 1 and the user id as parameter 2.
	 */
	private String setUserPasswordStatement;
	/**
	 * Takes the user id as its only parameter and must return user id, password, user name and
	 * e-mail in that column order; more than one row makes the lookup fail.
	 */
	private String userByUserIdQuery;
	/**
	 * Takes a group id; result columns 1 to 3 must be user id, user name and e-mail, with no
	 * password column.
	 */
	private String usersByGroupIdQuery;

	public DomainConfig(String domain, String dataSourceName) {
		this.domain = domain;
		this.dataSourceName = dataSourceName;
	}

	public String getDomain() {
		return domain;
	}

	public String getDataSourceName() {
		return dataSourceName;
	}

	public String getDefaultPasswordAlgorithm() {
		return defaultPasswordAlgorithm;
	}

	public void setDefaultPasswordAlgorithm(String defaultPasswordAlgorithm) {
		this.defaultPasswordAlgorithm = defaultPasswordAlgorithm;
	}

	public String getSetUserPasswordStatement() {
		return setUserPasswordStatement;
	}

	public void setSetUserPasswordStatement(String setUserPasswordStatement) {
		this.setUserPasswordStatement = setUserPasswordStatement;
	}

	public String getGroupsByUserIdQuery() {
		return groupsByUserIdQuery;
	}

	public void setGroupsByUserIdQuery(String groupsByUserIdQuery) {
		this.groupsByUserIdQuery = groupsByUserIdQuery;
	}

	public String getUserByUserIdQuery() {
		return userByUserIdQuery;
	}

	public void setUserByUserIdQuery(String userByUserIdQuery) {
		this.userByUserIdQuery = userByUserIdQuery;
	}

	public String getUsersByGroupIdQuery() {
		return usersByGroupIdQuery;
	}

	public void setUsersByGroupIdQuery(String usersByGroupIdQuery) {
		this.usersByGroupIdQuery = usersByGroupIdQuery;
	}

	public String getDeactivateUserStatement() {
		return deactivateUserStatement;
	}

	public void setDeactivateUserStatement(String deactivateUserStatement) {
		this.deactivateUserStatement = deactivateUserStatement;
	}

}
