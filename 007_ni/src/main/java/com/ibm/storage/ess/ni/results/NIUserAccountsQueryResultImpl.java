/*
 * Adds the Vector of all user account names to the security result's flag and code. The Vector is
 * kept and returned by reference, so callers share it. toString extends the base text, for example
 * "...code = 0, userAccountNames = [x]".
 */
package com.ibm.storage.ess.ni.results;

import com.ibm.storage.ess.ni.application.results.security.NIUserAccountsQueryResult;

import java.util.Vector;

/**
 * The names of all user accounts.
 */
public class NIUserAccountsQueryResultImpl extends NISecurityResultImpl implements NIUserAccountsQueryResult {
    private static final long serialVersionUID = 1L;

    private final Vector userAccountNames;

    public NIUserAccountsQueryResultImpl(boolean successful, long code, Vector userAccountNames) {
        super(successful, code);
        this.userAccountNames = userAccountNames;
    }

    public Vector getUserAccountNames() {
        return userAccountNames;
    }

    public String toString() {
        return super.toString() + "userAccountNames = " + userAccountNames;
    }
}
