package com.ibm.replication.hw.xiv;

/**
 * A storage system definition could not be built.
 */
public class MetaException extends XIVException {

    private static final long serialVersionUID = 1L;

    public MetaException(String message) {
        super(message);
    }

    public MetaException(String message, Throwable cause) {
        super(message, cause);
    }
}
