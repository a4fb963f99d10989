/*
 * Wraps domain groups so that each one also implements java.security.acl.Group, but only when a
 * system property turns this on and that class can be loaded. A static initializer decides this
 * once. wrapGroups then either returns its list untouched or builds a copy of wrapper objects.
 * Each wrapper forwards its name calls to the original group.
 */
package org.evdevia.login.adapter.http;

import java.security.Principal;
import java.security.acl.Group;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.evdevia.util.sec.DomainGroup;

/**
 * This class exists to support java.security.acl.Group, which is desirable for applications
 * or external libraries that rely on jaas providing Group objects and
 * do not handle DomainGroup objects.
 */
public abstract class LegacyGroupAdapter {
    /**
     * A null value means wrapping is off. It is set once, when the class loads.
     */
    static final Class<?> groupClass;
    
    static {
        Class<?> cls = null;
        try {
            // Only the exact string "true" turns wrapping on. The property is read once, so
            // changing it later has no effect.
            if ("true".equals(System.getProperty("org.evdevia.login.legacyGroupSupport")))
                cls = Class.forName("java.security.acl.Group");
        } catch (ClassNotFoundException e) {
            // legacy group class not available, groups are not wrapped
        }
        groupClass = cls;
    }
    
    /**
     * Membership calls tell nothing about members: add, remove and isMember return false, and
     * members returns null.
     */
    static final class WrappedDomainGroup implements Group, DomainGroup {
        private final DomainGroup delegate;
        
        public WrappedDomainGroup(final DomainGroup delegate) {
            super();
            this.delegate = delegate;
        }

        @Override
        public String getName() {
            return delegate.getName();
        }

        @Override
        public String getGroupName() {
            return delegate.getGroupName();
        }

        @Override
        public String getDomain() {
            return delegate.getDomain();
        }

        @Override
        public boolean addMember(final Principal user) {
            return false;
        }

        @Override
        public boolean removeMember(final Principal user) {
            return false;
        }

        @Override
        public boolean isMember(final Principal member) {
            return false;
        }

        @Override
        public Enumeration<? extends Principal> members() {
            return null;
        }
        
        @Override
        public String toString() {
            return delegate.toString();
        }
    }
    
    public static final List<DomainGroup> wrapGroups(final List<DomainGroup> g) {
        if (groupClass == null || g == null)
            return g;
        
        // Builds a new list sized to the input, with the wrappers in the same order; for example,
        // two groups give two wrappers. When wrapping is off, the caller gets its own list
        // instance back.
        final List<DomainGroup> ret = new ArrayList<DomainGroup>(g.size());
        for (final DomainGroup dg : g) {
            ret.add(new WrappedDomainGroup(dg));
        }
        return ret;
    }
}
