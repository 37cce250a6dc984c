package com.ibm.csm.server.session;

/**
 * Thrown when a command is sent to a driver that holds no pairs; the caller skips that driver.
 */
public class DriverHasNoPairsException extends ControlException {

    private static final long serialVersionUID = 1L;

    public DriverHasNoPairsException() {
        super("IWNR2999E", new String[0]);
    }
}
