/*
 * Extends the security result with one integer, the minimum password length, stored at
 * construction and printed by toString after the base text.
 */
package com.ibm.storage.ess.ni.results;

import com.ibm.storage.ess.ni.application.results.security.NIPasswordMinLengthQueryResult;

/**
 * The least number of characters of a password.
 */
public class NIPasswordMinLengthQueryResultImpl extends NISecurityResultImpl implements NIPasswordMinLengthQueryResult {
    private static final long serialVersionUID = 1L;

    private final int passwordMinLength;

    /**
     * The length is stored unchecked, so 0 or a negative value is accepted as given.
     */
    public NIPasswordMinLengthQueryResultImpl(boolean successful, long code, int passwordMinLength) {
        super(successful, code);
        this.passwordMinLength = passwordMinLength;
    }

    public int getPasswordMinLength() {
        return passwordMinLength;
    }

    public String toString() {
        return super.toString() + "passwordMinLength = " + passwordMinLength;
    }
}
