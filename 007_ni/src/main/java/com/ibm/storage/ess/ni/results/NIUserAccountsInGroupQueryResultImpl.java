/*
 * Adds the Vector of account names in a user group to NISecurityResultImpl's flag and code.
 * toString appends to the base text, which ends in ", ". For example, it gives
 * "NIUserAccountsInGroupQueryResultImpl: successful = true, code = 0, accountNames = [a, b]".
 */
package com.ibm.storage.ess.ni.results;

import com.ibm.storage.ess.ni.application.results.security.NIUserAccountsInGroupQueryResult;

import java.util.Vector;

/**
 * The names of the user accounts in a user group.
 */
public class NIUserAccountsInGroupQueryResultImpl extends NISecurityResultImpl implements NIUserAccountsInGroupQueryResult {
    private static final long serialVersionUID = 1L;

    private final Vector accountNames;

    public NIUserAccountsInGroupQueryResultImpl(boolean successful, long code, Vector accountNames) {
        super(successful, code);
        this.accountNames = accountNames;
    }

    public Vector getAccountNames() {
        return accountNames;
    }

    public String toString() {
        return super.toString() + "accountNames = " + accountNames;
    }
}
