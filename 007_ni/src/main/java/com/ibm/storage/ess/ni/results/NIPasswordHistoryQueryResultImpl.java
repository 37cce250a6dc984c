/*
 * Extends the security result with one integer, the password history count, stored at construction
 * and shown by toString after the base text.
 */
package com.ibm.storage.ess.ni.results;

import com.ibm.storage.ess.ni.application.results.security.NIPasswordHistoryQueryResult;

/**
 * The number of earlier passwords a new password may not repeat.
 */
public class NIPasswordHistoryQueryResultImpl extends NISecurityResultImpl implements NIPasswordHistoryQueryResult {
    private static final long serialVersionUID = 1L;

    private final int passwordHistory;

    /**
     * A count of 0 or below is accepted as given, since no range is enforced here.
     */
    public NIPasswordHistoryQueryResultImpl(boolean successful, long code, int passwordHistory) {
        super(successful, code);
        this.passwordHistory = passwordHistory;
    }

    public int getPasswordHistory() {
        return passwordHistory;
    }

    public String toString() {
        return super.toString() + "passwordHistory = " + passwordHistory;
    }
}
