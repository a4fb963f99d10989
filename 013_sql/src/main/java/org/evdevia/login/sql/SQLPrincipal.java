/*
 * Unchangeable description of one user in an SQL-backed domain, built by the login service from a
 * UserDTO. getName qualifies the user id with the domain, while getUserName returns the bare id.
 */
package org.evdevia.login.sql;

import org.evdevia.util.sec.DomainPrincipal;

public class SQLPrincipal implements DomainPrincipal {
    private final String user;
    private final String prettyName;
    private final String domain;
    private final String eMailAddress;

    public SQLPrincipal(String user, String prettyName, String domain, String eMailAddress) {
        this.user = user;
        this.prettyName = prettyName;
        this.domain = domain;
        this.eMailAddress = eMailAddress;
    }

    @Override
    public String getName() {
        return domain + "/" + user;
    }

    @Override
    public String getDomain() {
        return domain;
    }
    
    /**
     * The email address appears in angle brackets only inside the pretty-name parentheses, so it
     * is hidden whenever the pretty name is null or equals the user id. For example, "alice",
     * "Alice" and "corp" with no email give "SQLPrincipal for user 'alice' (Alice) in domain
     * 'corp'."
     */
    public String toString() {
        StringBuffer desc = new StringBuffer();
        desc.append("SQLPrincipal for user ");
        if (user == null)
            desc.append("NULL");
        else {
            desc.append("'");
            desc.append(user);
            desc.append("'");
        }
        if (prettyName != null && !prettyName.equals(user)) {
            desc.append(" (");
            desc.append(prettyName);
            if (eMailAddress != null && eMailAddress.length() > 0) {
                desc.append(" <");
                desc.append(eMailAddress);
                desc.append(">");
            }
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

    @Override
    public String getUserName() {
        return user;
    }

    @Override
    public String getPrettyName() {
        return prettyName;
    }

    @Override
    public String getEMailAddress() {
        return eMailAddress;
    }
}
