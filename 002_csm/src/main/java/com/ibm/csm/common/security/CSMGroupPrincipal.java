package com.ibm.csm.common.security;

/**
 * A group of users.
 */
public class CSMGroupPrincipal extends CSMPrincipal {

    private static final long serialVersionUID = 1L;

    public CSMGroupPrincipal(String name) {
        this(name, LDAP_UNKNOWN);
    }

    /**
     * @param isLDAP
     *          1 from LDAP, 0 from the basic registry, -1 not known
     */
    public CSMGroupPrincipal(String name, int isLDAP) {
        super(name, GROUP, isLDAP);
    }
}
