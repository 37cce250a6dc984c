package com.ibm.storage.ess.ni.results;

import com.ibm.storage.ess.ni.application.results.NIResult;

/**
 * Base of the result implementations: success flag and code.
 */
public class NIResultImpl implements NIResult {
    private static final long serialVersionUID = 1L;

    private final boolean successful;
    private final long code;

    public NIResultImpl(boolean successful, long code) {
        this.successful = successful;
        this.code = code;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public long getCode() {
        return code;
    }

    public String toString() {
        return getClass().getSimpleName() + ": successful = " + successful + ", code = " + code + ", ";
    }
}
