package com.ibm.replication.hw.xiv;

/**
 * Connecting failed while the first command (the configuration query) ran.
 */
public class AuthenticationException extends XIVException {

    private static final long serialVersionUID = 1L;

    public AuthenticationException(Throwable cause) {
        super(cause);
    }
}
