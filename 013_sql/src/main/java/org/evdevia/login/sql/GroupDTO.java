/*
 * A plain mutable holder for one group's id and name; both stay null until set, and no setter
 * checks its value.
 */
package org.evdevia.login.sql;

/** One group row as JdbcUserDAO reads it. */
public class GroupDTO {
	private String groupId;
	private String groupName;

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
}
