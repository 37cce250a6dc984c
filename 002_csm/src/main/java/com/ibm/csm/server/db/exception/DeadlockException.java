package com.ibm.csm.server.db.exception;

/**
 * The statement was rolled back by a deadlock or lock timeout.
 */
public class DeadlockException extends CSMDBException {

    private static final long serialVersionUID = 1L;

    public DeadlockException(String message) {
        super(message);
    }

    public DeadlockException(String message, Throwable cause) {
        super(message, cause);
    }

    public DeadlockException(Throwable cause) {
        super(cause);
    }
}
