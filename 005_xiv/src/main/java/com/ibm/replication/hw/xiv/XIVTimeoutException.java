package com.ibm.replication.hw.xiv;

/**
 * No reply came for a command within the command timeout.
 */
public class XIVTimeoutException extends XIVException {

    private static final long serialVersionUID = 1L;

    private final long timeoutInMillis;

    public XIVTimeoutException(String message, long timeoutInMillis) {
        super(message);
        this.timeoutInMillis = timeoutInMillis;
    }

    public long getTimeoutInMillis() {
        return timeoutInMillis;
    }
}
