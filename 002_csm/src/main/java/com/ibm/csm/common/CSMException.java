package com.ibm.csm.common;

/**
 * An error of the replication manager reported to its callers.
 */
public class CSMException extends Exception {

    private static final long serialVersionUID = 1L;

    public CSMException(String message) {
        super(message);
    }

    public CSMException(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }
}
