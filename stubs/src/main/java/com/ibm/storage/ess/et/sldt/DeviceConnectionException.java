/*
 * Stand-in for the heat-map transfer library (com.ibm.storage.ess.et.sldt), which is not served by
 * any registry. Only the members the server calls.
 */
package com.ibm.storage.ess.et.sldt;

/** A box could not be reached: 1 = no HMC answers, 2 = login refused, 3 = box not supported. */
public class DeviceConnectionException extends Exception {
    private static final long serialVersionUID = 1L;
    public static final int HMC_UNREACHABLE = 1;
    public static final int LOGIN_FAILED = 2;
    public static final int NOT_SUPPORTED = 3;

    private final int errorCode;

    public DeviceConnectionException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() { return errorCode; }
}
