/*
 * Adds the Vector of every user group name to the security result's flag and code. The Vector is
 * shared by reference with the caller. toString prints it after the base text's trailing ", ", for
 * example "userGroupNames = [Monitor, Default]".
 */
package com.ibm.storage.ess.ni.results;

import com.ibm.storage.ess.ni.application.results.security.NIUserGroupsQueryResult;

import java.util.Vector;

/**
 * The names of all user groups.
 */
public class NIUserGroupsQueryResultImpl extends NISecurityResultImpl implements NIUserGroupsQueryResult {
    private static final long serialVersionUID = 1L;

    private final Vector userGroupNames;

    public NIUserGroupsQueryResultImpl(boolean successful, long code, Vector userGroupNames) {
        super(successful, code);
        this.userGroupNames = userGroupNames;
    }

    public Vector getUserGroupNames() {
        return userGroupNames;
    }

    public String toString() {
        return super.toString() + "userGroupNames = " + userGroupNames;
    }
}
