package com.ibm.storage.ess.ni.usagelog;

/**
 * Names the usage log of the commands of other clients: the ESSNI service logs them to the logger
 * of this class.
 */
public final class NIUnknownUsageLogs {
    private NIUnknownUsageLogs() {
    }
}
