package com.ibm.storage.ess.ni.exception;

/**
 * The request is not supported by this storage system or server level.
 */
public class NIUnsupportedException extends NIServerException {
    private static final long serialVersionUID = 1L;

    public NIUnsupportedException(String message) {
        super(message);
    }
}
