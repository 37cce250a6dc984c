package com.ibm.csm.server.openswap.comm;

/**
 * An AIX host did not answer a request in time.
 */
public class TimeoutException extends Exception {

    private static final long serialVersionUID = 5129834701298341L;

    public TimeoutException(String message) {
        super(message);
    }
}
