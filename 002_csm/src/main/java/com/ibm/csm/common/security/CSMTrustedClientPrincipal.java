package com.ibm.csm.common.security;

/**
 * A client program trusted by its certificate; it may do everything.
 */
public class CSMTrustedClientPrincipal extends CSMPrincipal {

    private static final long serialVersionUID = 1L;

    public CSMTrustedClientPrincipal(String name) {
        super(name, TRUSTED_CLIENT, LDAP_UNKNOWN);
    }
}
