package com.ibm.csm.common.security;

import com.ibm.csm.common.results.CmdResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Names of users or groups found in a registry.
 */
public class UserListResult extends CmdResult {

    private static final long serialVersionUID = 1L;

    private List<String> names = new ArrayList<String>();

    /** whether the LDAP registry could not be queried */
    private boolean ldapQueryFailure;

    public List<String> getNames() {
        return names;
    }

    public void setNames(List<String> names) {
        this.names = names;
    }

    /**
     * @return whether the name is among the names found
     */
    public boolean hasName(String name) {
        return names != null && names.contains(name);
    }

    public boolean isLdapQueryFailure() {
        return ldapQueryFailure;
    }

    public void setLdapQueryFailure(boolean ldapQueryFailure) {
        this.ldapQueryFailure = ldapQueryFailure;
    }
}
