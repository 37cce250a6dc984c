package com.ibm.csm.common.security;

import java.io.Serializable;
import java.security.Principal;

/**
 * A user known to the replication manager. The type says what the principal is (USER, GROUP,
 * TRUSTED_CLIENT or INTERNAL); the LDAP state where it is registered (1 LDAP, 0 the basic
 * registry, -1 not known, as for principals stored before the state was kept). Two principals are
 * equal when they have the same type and name.
 */
public class CSMPrincipal implements Principal, Serializable {

    private static final long serialVersionUID = 1L;

    public static final int USER = 0;

    public static final int GROUP = 1;

    public static final int TRUSTED_CLIENT = 2;

    public static final int INTERNAL = 3;

    /** LDAP state of a principal from an LDAP registry */
    public static final int LDAP = 1;

    /** LDAP state of a principal from the basic registry */
    public static final int BASIC = 0;

    /** LDAP state of a principal whose registry is not known */
    public static final int LDAP_UNKNOWN = -1;

    private final String name;

    private final int type;

    private final int isLDAP;

    /**
     * A user whose registry is not known.
     */
    public CSMPrincipal(String name) {
        this(name, LDAP_UNKNOWN);
    }

    /**
     * A user.
     *
     * @param isLDAP
     *          1 from LDAP, 0 from the basic registry, -1 not known
     */
    public CSMPrincipal(String name, int isLDAP) {
        this(name, USER, isLDAP);
    }

    protected CSMPrincipal(String name, int type, int isLDAP) {
        this.name = name;
        this.type = type;
        this.isLDAP = isLDAP;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * @return USER, GROUP, TRUSTED_CLIENT or INTERNAL
     */
    public int getType() {
        return type;
    }

    /**
     * @return 1 from LDAP, 0 from the basic registry, -1 not known
     */
    public int isLDAP() {
        return isLDAP;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CSMPrincipal)) {
            return false;
        }
        CSMPrincipal p = (CSMPrincipal) o;
        return type == p.type && (name == null ? p.name == null : name.equals(p.name));
    }

    @Override
    public int hashCode() {
        return type * 31 + (name == null ? 0 : name.hashCode());
    }

    @Override
    public String toString() {
        return name;
    }
}
