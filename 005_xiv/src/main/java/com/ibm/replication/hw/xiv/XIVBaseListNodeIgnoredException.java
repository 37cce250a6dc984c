package com.ibm.replication.hw.xiv;

/**
 * A list command skips the row whose parsing throws this.
 */
public class XIVBaseListNodeIgnoredException extends Exception {

    private static final long serialVersionUID = 1L;

    public XIVBaseListNodeIgnoredException(Throwable cause) {
        super(cause);
    }
}
