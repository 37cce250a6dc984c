package com.ibm.csm.server.db.exception;

/**
 * Base class of the exceptions that the database layer throws.
 */
public class CSMDBException extends Exception {

    private static final long serialVersionUID = 1L;

    public CSMDBException(String message) {
        super(message);
    }

    public CSMDBException(String message, Throwable cause) {
        super(message, cause);
    }

    public CSMDBException(Throwable cause) {
        super(cause);
    }
}
