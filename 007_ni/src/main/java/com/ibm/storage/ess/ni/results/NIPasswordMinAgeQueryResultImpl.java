/*
 * Extends the security result with one integer, the minimum password age in days, stored at
 * construction and printed by toString after the base text.
 */
package com.ibm.storage.ess.ni.results;

import com.ibm.storage.ess.ni.application.results.security.NIPasswordMinAgeQueryResult;

/**
 * The number of days a password must be kept before it may be changed.
 */
public class NIPasswordMinAgeQueryResultImpl extends NISecurityResultImpl implements NIPasswordMinAgeQueryResult {
    private static final long serialVersionUID = 1L;

    private final int passwordMinAge;

    /**
     * The age is stored unchecked, so 0 or a negative value is kept as given.
     */
    public NIPasswordMinAgeQueryResultImpl(boolean successful, long code, int passwordMinAge) {
        super(successful, code);
        this.passwordMinAge = passwordMinAge;
    }

    public int getPasswordMinAge() {
        return passwordMinAge;
    }

    public String toString() {
        return super.toString() + "passwordMinAge = " + passwordMinAge;
    }
}
