/*
 * Carries one day count next to the success flag and code, which go to NISecurityResultImpl. The
 * count is final and is set only by the constructor.
 */
package com.ibm.storage.ess.ni.results;

import com.ibm.storage.ess.ni.application.results.security.NIDaysToExpireQueryResult;

/**
 * The number of days after which a password expires (0 never).
 */
public class NIDaysToExpireQueryResultImpl extends NISecurityResultImpl implements NIDaysToExpireQueryResult {
    private static final long serialVersionUID = 1L;

    private final int daysToExpire;

    public NIDaysToExpireQueryResultImpl(boolean successful, long code, int daysToExpire) {
        super(successful, code);
        this.daysToExpire = daysToExpire;
    }

    public int getDaysToExpire() {
        return daysToExpire;
    }

    public String toString() {
        // Appends the count after the superclass text; for example, a count of 90 gives
        // "...daysToExpire = 90".
        return super.toString() + "daysToExpire = " + daysToExpire;
    }
}
