/*
 * Wraps a Vector of group names with the success flag and code for NISecurityResultImpl.
 */
package com.ibm.storage.ess.ni.results;

import com.ibm.storage.ess.ni.application.results.security.NIGroupsInUserAccountQueryResult;

import java.util.Vector;

/**
 * The names of the user groups of a user account.
 */
public class NIGroupsInUserAccountQueryResultImpl extends NISecurityResultImpl implements NIGroupsInUserAccountQueryResult {
    private static final long serialVersionUID = 1L;

    private final Vector groupNames;

    public NIGroupsInUserAccountQueryResultImpl(boolean successful, long code, Vector groupNames) {
        super(successful, code);
        // A null Vector is kept, so getGroupNames can return null and toString then prints
        // "groupNames = null".
        this.groupNames = groupNames;
    }

    public Vector getGroupNames() {
        return groupNames;
    }

    public String toString() {
        return super.toString() + "groupNames = " + groupNames;
    }
}
