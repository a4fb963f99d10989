/*
 * Wraps a java.security.acl.Group in a transfer object that keeps the principal data held by
 * PrincipalDTO and adds a list of the group's members.
 */
package org.evdevia.login.testpad;

import java.security.Principal;
import java.security.acl.Group;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class GroupDTO extends PrincipalDTO {
	private static final long serialVersionUID = -4688425021550297003L;
	private List<PrincipalDTO> members;
	
	@SuppressWarnings("unchecked")
	public GroupDTO(Group g) {
		super(g);
		Enumeration<? extends Principal> mi = g.members();
		// members stays null when the group gives no enumeration, so null and an empty list mean
		// different things; each member becomes a plain PrincipalDTO, so a nested group's own
		// members are not copied.
		if (mi != null) {
			this.members = new ArrayList<PrincipalDTO>();
			while (mi.hasMoreElements())
				this.members.add(new PrincipalDTO(mi.nextElement()));
		}
	}
	
	public List<PrincipalDTO> getMembers() {
		return members;
	}
	public void setMembers(List<PrincipalDTO> members) {
		this.members = members;
	}

}
