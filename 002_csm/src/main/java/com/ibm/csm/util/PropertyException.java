package com.ibm.csm.util;

/**
 * Thrown when a property file cannot be found or read.
 */
public class PropertyException extends Exception {

    private static final long serialVersionUID = 1L;

    public PropertyException(String message) {
        super(message);
    }

    public PropertyException(String message, Throwable cause) {
        super(message, cause);
    }
}
