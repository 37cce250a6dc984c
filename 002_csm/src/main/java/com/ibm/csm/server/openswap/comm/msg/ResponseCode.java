package com.ibm.csm.server.openswap.comm.msg;

/**
 * What an AIX host answers to a command; sent as the ordinal.
 */
public enum ResponseCode {
    Success, SessionNotFound, ConnectionError, InternalError, IncompatibleProtocolVersion, CheckPairs;

    /**
     * @return the code with the given ordinal; InternalError for an unknown one
     */
    public static ResponseCode valueOf(int code) {
        ResponseCode[] codes = values();
        return code >= 0 && code < codes.length ? codes[code] : InternalError;
    }
}
