/*
 * Pairs a device's serial number and system name, both fixed at construction.
 */
package com.ibm.replication.hw.xiv.system;

/**
 * A device known by its serial number and system name.
 */
public class XIV {

    private final String serialNumber;

    private final String systemName;

    public XIV(String serialNumber, String systemName) {
        this.serialNumber = serialNumber;
        this.systemName = systemName;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getSystemName() {
        return systemName;
    }

    @Override
    public String toString() {
        // Prints the name first with the serial in parentheses, e.g. "sys1 (12345)"; a null field
        // prints as "null".
        return systemName + " (" + serialNumber + ")";
    }
}
