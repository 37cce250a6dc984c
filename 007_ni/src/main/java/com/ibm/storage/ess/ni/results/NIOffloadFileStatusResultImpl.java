/*
 * Adds one integer status code to the base success flag and code; the value is stored unchecked,
 * returned by getStatus and printed after the base text by toString.
 */
package com.ibm.storage.ess.ni.results;

import com.ibm.storage.ess.ni.application.results.NIOffloadFileStatusResult;

/**
 * The status of an offload being prepared.
 */
public class NIOffloadFileStatusResultImpl extends NIResultImpl implements NIOffloadFileStatusResult {
    private static final long serialVersionUID = 1L;

    private final int status;

    public NIOffloadFileStatusResultImpl(boolean successful, long code, int status) {
        super(successful, code);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public String toString() {
        return super.toString() + "status = " + status;
    }
}
