package com.ibm.storage.ess.ni.results;

import com.ibm.storage.ess.ni.application.results.security.NISecurityResult;

/**
 * Outcome of a request of the security service.
 */
public class NISecurityResultImpl extends NIResultImpl implements NISecurityResult {
    private static final long serialVersionUID = 1L;

    public NISecurityResultImpl(boolean successful, long code) {
        super(successful, code);
    }
}
