/*
 * Stand-in for the heat-map transfer library (com.ibm.storage.ess.et.sldt), which is not served by
 * any registry. Only the members the server calls.
 */
package com.ibm.storage.ess.et.sldt;

/** A transfer failed; its code is one of the constants below (the server shows their names). */
public class DS8KDataXferException extends Exception {
    private static final long serialVersionUID = 1L;
    public static final int SOURCE_CONNECTION_FAILED = 100;
    public static final int TARGET_CONNECTION_FAILED = 101;
    public static final int HEAT_MAP_EXPORT_FAILED = 200;
    public static final int HEAT_MAP_IMPORT_FAILED = 201;
    public static final int DATA_TRANSFER_TIME_OUT = 300;

    private final int errorCode;

    public DS8KDataXferException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() { return errorCode; }
}
