package com.ibm.replication.hw.xiv;

/**
 * A command could not be sent or its reply could not be read.
 */
public class XIVIOException extends XIVException {

    private static final long serialVersionUID = 1L;

    public XIVIOException(String message) {
        super(message);
    }

    public XIVIOException(String message, Throwable cause) {
        super(message, cause);
    }
}
