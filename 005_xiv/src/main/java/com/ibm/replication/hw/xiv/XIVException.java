package com.ibm.replication.hw.xiv;

/**
 * Base of the errors that the xiv client library reports.
 */
public class XIVException extends Exception {

    private static final long serialVersionUID = 1L;

    public XIVException() {
        super();
    }

    public XIVException(String message) {
        super(message);
    }

    public XIVException(String message, Throwable cause) {
        super(message, cause);
    }

    public XIVException(Throwable cause) {
        super(cause);
    }
}
