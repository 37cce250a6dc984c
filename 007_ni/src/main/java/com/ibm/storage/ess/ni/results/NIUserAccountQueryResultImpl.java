/*
 * Extends NIResultImpl with the one user account a query returned, which is set in the constructor
 * and returned as given. Unlike the group and account-name results, it does not go through
 * NISecurityResultImpl, and it keeps NIResultImpl's toString.
 */
package com.ibm.storage.ess.ni.results;

import com.ibm.storage.ess.ni.application.resource.NIUserAccount;
import com.ibm.storage.ess.ni.application.results.security.NIUserAccountQueryResult;

/**
 * The user account found by a query; null when the query failed.
 */
public class NIUserAccountQueryResultImpl extends NIResultImpl implements NIUserAccountQueryResult {
    private static final long serialVersionUID = 1L;

    private final NIUserAccount userAccount;

    public NIUserAccountQueryResultImpl(boolean successful, long code, NIUserAccount userAccount) {
        super(successful, code);
        this.userAccount = userAccount;
    }

    public NIUserAccount getUserAccount() {
        return userAccount;
    }
}
