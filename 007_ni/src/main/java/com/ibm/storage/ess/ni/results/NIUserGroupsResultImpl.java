/*
 * Adds an array of user group objects to NISecurityResultImpl's flag and code, returned as the
 * same array. toString uses Arrays.toString, so the elements print as "[g1, g2]" rather than as an
 * array identity, and a null array prints as null.
 */
package com.ibm.storage.ess.ni.results;

import com.ibm.storage.ess.ni.application.results.security.NIUserGroupsResult;
import com.ibm.storage.ess.ni.application.resource.NIUserGroup;

/**
 * The user groups (roles) asked for.
 */
public class NIUserGroupsResultImpl extends NISecurityResultImpl implements NIUserGroupsResult {
    private static final long serialVersionUID = 1L;

    private final NIUserGroup[] userGroups;

    public NIUserGroupsResultImpl(boolean successful, long code, NIUserGroup[] userGroups) {
        super(successful, code);
        this.userGroups = userGroups;
    }

    public NIUserGroup[] getUserGroups() {
        return userGroups;
    }

    public String toString() {
        return super.toString() + "userGroups = " + java.util.Arrays.toString(userGroups);
    }
}
