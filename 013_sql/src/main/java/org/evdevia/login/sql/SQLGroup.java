/*
 * Group value produced by the SQL login service, with an in-memory member set. Members are keyed
 * by Principal.getName() in a TreeMap, so a principal with an existing name replaces the earlier
 * one. members() enumerates a copy in name order. getName and getGroupName both return the group
 * id.
 */
package org.evdevia.login.sql;

import java.security.Principal;
import java.util.Enumeration;
import java.util.TreeMap;
import java.util.Vector;

import org.evdevia.util.sec.DomainGroup;

public class SQLGroup implements DomainGroup {
    private final String group;
    private final String prettyName;
    private final String domain;
    private final TreeMap<String,Principal> members;

    public SQLGroup(String groupName, String prettyName, String domain) {
        this.group = groupName;
        this.prettyName = prettyName;
        this.domain = domain;
        this.members = new TreeMap<String, Principal>();
    }

    @Override
    public String getName() {
        return group;
    }

    @Override
    public String getGroupName() {
        return group;
    }

    public String getPrettyName() {
        return prettyName;
    }

    @Override
    public String getDomain() {
        return domain;
    }

    /**
     * Always returns true, even when an existing member with the same name is replaced.
     */
    public boolean addMember(Principal user) {
        members.put(user.getName(), user);
        return true;
    }

    public boolean isMember(Principal member) {
        return members.containsKey(member.getName());
    }

    /**
     * The enumeration walks a copy, so later adds and removes do not affect it.
     */
    public Enumeration<? extends Principal> members() {
        Vector<Principal> memberVector = new Vector<Principal>();
        memberVector.addAll(members.values());
        return memberVector.elements();
    }

    public boolean removeMember(Principal user) {
        if (members.containsKey(user.getName())) {
            members.remove(user.getName());
            return true;
        }
        return false;
    }

    /**
     * The pretty name is shown only when it is non-null and differs from the id. For example, ids
     * "adm", "Admins" and "corp" give "SQLGroup for group 'adm' (Admins) in domain 'corp'."
     */
    public String toString() {
        StringBuffer desc = new StringBuffer();
        desc.append("SQLGroup for group ");
        if (group == null)
            desc.append("NULL");
        else {
            desc.append("'");
            desc.append(group);
            desc.append("'");
        }
        if (prettyName != null && !prettyName.equals(group)) {
            desc.append(" (");
            desc.append(prettyName);
            desc.append(")");                
        }
        desc.append(" in domain ");
        if (domain == null)
            desc.append("NULL");
        else {
            desc.append("'");
            desc.append(domain);
            desc.append("'");
        }
        desc.append(".");
        return desc.toString();
    }

}
