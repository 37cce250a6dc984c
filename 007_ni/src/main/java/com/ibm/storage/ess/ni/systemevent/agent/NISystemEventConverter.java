package com.ibm.storage.ess.ni.systemevent.agent;

/**
 * Text forms of the values that system events carry as parameters.
 */
public class NISystemEventConverter {

    /** A worldwide name as its 16 hex digits, the form in which the device reports it. */
    public static String fromWWPN(long wwpn) {
        return String.format("%016X", wwpn);
    }
}
