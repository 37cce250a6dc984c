/*
 * Adds one integer, the failed-login limit, to the security result's success flag and code;
 * toString shows it after the base text.
 */
package com.ibm.storage.ess.ni.results;

import com.ibm.storage.ess.ni.application.results.security.NIMaxFailedLoginsQueryResult;

/**
 * The number of failed logins after which an account is locked (0 never).
 */
public class NIMaxFailedLoginsQueryResultImpl extends NISecurityResultImpl implements NIMaxFailedLoginsQueryResult {
    private static final long serialVersionUID = 1L;

    private final int maxFailedLogins;

    /**
     * The limit is stored with no check, so a negative value is kept as well.
     */
    public NIMaxFailedLoginsQueryResultImpl(boolean successful, long code, int maxFailedLogins) {
        super(successful, code);
        this.maxFailedLogins = maxFailedLogins;
    }

    public int getMaxFailedLogins() {
        return maxFailedLogins;
    }

    public String toString() {
        return super.toString() + "maxFailedLogins = " + maxFailedLogins;
    }
}
