package com.ibm.storage.ess.ni.util;

/**
 * A queue had no room for an entry.
 */
public class NIQueueFullException extends Exception {
    private static final long serialVersionUID = 1L;

    public NIQueueFullException(String message) {
        super(message);
    }
}
