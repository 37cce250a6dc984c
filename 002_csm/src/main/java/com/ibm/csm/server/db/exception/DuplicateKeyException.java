package com.ibm.csm.server.db.exception;

/**
 * A row with the same unique key exists already (SQL state 23505).
 */
public class DuplicateKeyException extends CSMDBException {

    private static final long serialVersionUID = 1L;

    public DuplicateKeyException(String message) {
        super(message);
    }

    public DuplicateKeyException(String message, Throwable cause) {
        super(message, cause);
    }

    public DuplicateKeyException(Throwable cause) {
        super(cause);
    }
}
