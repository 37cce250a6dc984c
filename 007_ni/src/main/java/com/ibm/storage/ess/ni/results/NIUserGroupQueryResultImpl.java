/*
 * Adds one user group object to NISecurityResultImpl's flag and code, returned as given. toString
 * appends "userGroup = " and the group's own toString to the base text, printing null when no
 * group was passed.
 */
package com.ibm.storage.ess.ni.results;

import com.ibm.storage.ess.ni.application.results.security.NIUserGroupQueryResult;
import com.ibm.storage.ess.ni.application.resource.NIUserGroup;

/**
 * A user group.
 */
public class NIUserGroupQueryResultImpl extends NISecurityResultImpl implements NIUserGroupQueryResult {
    private static final long serialVersionUID = 1L;

    private final NIUserGroup userGroup;

    public NIUserGroupQueryResultImpl(boolean successful, long code, NIUserGroup userGroup) {
        super(successful, code);
        this.userGroup = userGroup;
    }

    public NIUserGroup getUserGroup() {
        return userGroup;
    }

    public String toString() {
        return super.toString() + "userGroup = " + userGroup;
    }
}
