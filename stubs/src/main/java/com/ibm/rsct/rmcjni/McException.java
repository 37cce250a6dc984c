package com.ibm.rsct.rmcjni;

/*
 * Stand-in for the error of the RMC library of the storage system's LPARs: a request the resource
 * manager refused, with its error code.
 */
public class McException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int code;

    public McException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
