/*
 * Implements user and group lookups and updates against a relational database for one domain,
 * taking every SQL text from a DomainConfig at call time. Each public method first checks that its
 * SQL text is present, then borrows a fresh auto-commit connection through getConnection. It runs
 * one prepared statement, maps rows through createUserDTO or createGroupDTO, and closes the result
 * set, statement and connection in finally. Any failure inside is wrapped in a DAOException; the
 * close helpers only log, so a failing close never hides the result or the first error.
 */
package org.evdevia.login.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

import javax.sql.DataSource;

import org.evdevia.util.aop.DAOException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JdbcUserDAO implements UserDAO {
	private static final Logger log = LoggerFactory.getLogger(JdbcUserDAO.class);

	protected DataSource dataSource;

	protected DomainConfig domainConfig;

	public JdbcUserDAO(DomainConfig domainConfig, DataSource dataSource) {
		this.dataSource = dataSource;
		this.domainConfig = domainConfig;
	}

	/**
	 * Fails with DAOException on a null data source or a null connection. Auto-commit is turned on
	 * so every update here is committed as soon as it runs.
	 */
	protected Connection getConnection() {
		if (dataSource == null) {
			throw new DAOException("DatasSource not set");
		}
		Connection connection = null;
		try {
			connection = dataSource.getConnection();
			if (connection != null)
				connection.setAutoCommit(true);
		} catch (Exception e) {
			// If enabling auto-commit fails, the connection just opened is closed here, since it
			// will never reach a caller's finally block.
			closeConnection(connection);
			throw new DAOException("SQL exception retrieving connection", e);
		}
		if (connection == null) {
			throw new DAOException("Unable to retrieve connection:");
		}
		return connection;
	}

	/**
	 * Null-tolerant and swallowing, so a finally block can call all three helpers in a row even
	 * when an earlier step never created its object.
	 */
	static protected void closeStatement(Statement statement) {
		if (statement == null)
			return;
		try {
			statement.close();
		} catch (Exception e) {
			log.warn("Caught an exception while closing a JDBC statement", e);
		}
	}

	static protected void closeResultSet(ResultSet resultSet) {
		if (resultSet == null)
			return;
		try {
			resultSet.close();
		} catch (Exception e) {
			log.warn("Caught an exception while closing a JDBC ResultSet", e);
		}
	}

	static protected void closeConnection(Connection connection) {
		if (connection == null)
			return;
		try {
			connection.close();
		} catch (Exception e) {
			log.warn("Caught an exception while closing a JDBC Connection", e);
		}
	}

	@Override
	public UserDTO getUserByUserId(final String userId) {
		final String queryTemplate = domainConfig.getUserByUserIdQuery();
		// Checked before any connection is borrowed, so a missing or empty statement never opens
		// one.
		if (queryTemplate == null || queryTemplate.length() == 0)
			throw new DAOException("No userByUserIdQuery configured.");
		final Connection connection = getConnection();
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		UserDTO ret = null;
		try {
			statement = connection.prepareStatement(queryTemplate);
			statement.setString(1, userId);
			resultSet = statement.executeQuery();
			// No row returns null. A second row throws, but that DAOException is caught below and
			// rewrapped as the search failure, with the original as its cause.
			while (resultSet.next()) {
				if (ret != null)
					throw new DAOException("Multiple database rows for userId '" + userId + "'.");
				ret = createUserDTO(resultSet, true);
			}
		} catch (Exception e) {
			throw new DAOException("Exception searching user", e);
		} finally {
			closeResultSet(resultSet);
			closeStatement(statement);
			closeConnection(connection);
		}
		return ret;
	}

	/**
	 * Reads columns by position, not by name. Example: with includesPassword, columns 1 to 4 are
	 * user id, password, name and e-mail; without it, columns 1 to 3 are user id, name and e-mail.
	 */
	protected UserDTO createUserDTO(ResultSet rs, boolean includesPassword) throws SQLException {
		UserDTO ret = new UserDTO();
		int col = 1;
		ret.setUserId(rs.getString(col++));
		if (includesPassword)
			ret.setEncryptedPassword(rs.getString(col++));
		ret.setUserName(rs.getString(col++));
		ret.seteMailAddress(rs.getString(col++));
		return ret;
	}

	protected GroupDTO createGroupDTO(ResultSet rs) throws SQLException {
		GroupDTO ret = new GroupDTO();
		ret.setGroupId(rs.getString(1));
		ret.setGroupName(rs.getString(2));
		return ret;
	}

	@Override
	public void setEncryptedPassword(final String userId, final String newEncryptedPassword) {
		final String queryTemplate = domainConfig.getSetUserPasswordStatement();
		if (queryTemplate == null || queryTemplate.length() == 0)
			throw new DAOException("No setUserPasswordStatement configured.");
		final Connection connection = getConnection();
		PreparedStatement passwordStatement = null;
		try {
			passwordStatement = connection.prepareStatement(queryTemplate);
			// Parameter order is fixed: new password first, user id second. The update count is
			// ignored, so an unknown user id changes nothing and raises no error.
			passwordStatement.setString(1, newEncryptedPassword);
			passwordStatement.setString(2, userId);
			passwordStatement.executeUpdate();
		} catch (Exception e) {
			throw new DAOException("Exception trying to change password", e);
		} finally {
			closeStatement(passwordStatement);
			closeConnection(connection);
		}
	}

	@Override
	public List<GroupDTO> getGroupMemberships(final String userId) {
		final String queryTemplate = domainConfig.getGroupsByUserIdQuery();
		if (queryTemplate == null || queryTemplate.length() == 0)
			throw new DAOException("No groupsByUserIdQuery configured.");
		final Connection connection = getConnection();
		PreparedStatement membershipStatement = null;
		ResultSet membershipResultSet = null;
		try {
			membershipStatement = connection.prepareStatement(queryTemplate);
			membershipStatement.setString(1, userId);
			membershipResultSet = membershipStatement.executeQuery();
			// Deduplicates by group id and sorts ascending by it; for a repeated id the last row
			// wins. A null group id makes TreeMap.put throw, which is wrapped like any other
			// failure.
			TreeMap<String, GroupDTO> groupsByGroupId = new TreeMap<String, GroupDTO>();
			while (membershipResultSet.next()) {
				GroupDTO groupDto = createGroupDTO(membershipResultSet);
				groupsByGroupId.put(groupDto.getGroupId(), groupDto);
			}
			Vector<GroupDTO> groupList = new Vector<GroupDTO>();
			groupList.addAll(groupsByGroupId.values());
			return groupList;
		} catch (Exception e) {
			throw new DAOException("Exception trying to get group memberships", e);
		} finally {
			closeResultSet(membershipResultSet);
			closeStatement(membershipStatement);
			closeConnection(connection);
		}
	}

	@Override
	public List<UserDTO> getGroupMembers(final String groupId) {
		final String queryTemplate = domainConfig.getUsersByGroupIdQuery();
		if (queryTemplate == null || queryTemplate.length() == 0)
			throw new DAOException("No usersByGroupIdQuery configured.");
		final Connection connection = getConnection();
		PreparedStatement membershipStatement = null;
		ResultSet membershipResultSet = null;
		try {
			membershipStatement = connection.prepareStatement(queryTemplate);
			membershipStatement.setString(1, groupId);
			membershipResultSet = membershipStatement.executeQuery();
			// Same deduplication and ordering as getGroupMemberships, keyed by user id instead.
			TreeMap<String, UserDTO> membersByUserId = new TreeMap<String, UserDTO>();
			while (membershipResultSet.next()) {
				UserDTO userDto = createUserDTO(membershipResultSet, false);
				membersByUserId.put(userDto.getUserId(), userDto);
			}
			Vector<UserDTO> memberList = new Vector<UserDTO>();
			memberList.addAll(membersByUserId.values());
			return memberList;
		} catch (Exception e) {
			throw new DAOException("Exception trying to get group members", e);
		} finally {
			closeResultSet(membershipResultSet);
			closeStatement(membershipStatement);
			closeConnection(connection);
		}
	}

	@Override
	public void deactivateUser(final String userId) {
		final String queryTemplate = domainConfig.getDeactivateUserStatement();
		if (queryTemplate == null || queryTemplate.length() == 0)
			throw new DAOException("No deactivateUserStatement configured.");
		final Connection connection = getConnection();
		PreparedStatement deactivateStatement = null;
		try {
			deactivateStatement = connection.prepareStatement(queryTemplate);
			deactivateStatement.setString(1, userId);
			// As in setEncryptedPassword, the affected row count is not checked.
			deactivateStatement.executeUpdate();
		} catch (Exception e) {
			throw new DAOException("Exception trying to deactivate user", e);
		} finally {
			closeStatement(deactivateStatement);
			closeConnection(connection);
		}
	}
}
