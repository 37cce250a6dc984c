package com.ibm.csm.server.progress;

/**
 * Thrown when the pairs have not been measured often enough to tell how fast they copy.
 */
public class NotEnoughDataPointsException extends Exception {

    private static final long serialVersionUID = 1L;

    public NotEnoughDataPointsException(String message) {
        super(message);
    }
}
