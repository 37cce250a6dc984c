package com.ibm.storage.ess.ni.results;

import com.ibm.storage.ess.ni.application.results.NIResult;

/**
 * Base of the result implementations: success flag and code. The codes are 32-bit values, so a
 * long code given by the agents is kept as its int.
 */
public class NIResultImpl implements NIResult {
    private static final long serialVersionUID = 1L;

    private final boolean successful;
    private int code;

    public NIResultImpl(boolean successful, long code) {
        this.successful = successful;
        this.code = (int) code;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public int getCode() {
        return code;
    }

    public void setCode(long code) {
        this.code = (int) code;
    }

    public String toString() {
        return getClass().getSimpleName() + ": successful = " + successful + ", code = " + code + ", ";
    }
}
