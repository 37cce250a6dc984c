package com.ibm.storage.ess.ni.identifiers;

/**
 * Identifies a SCSI host port by its name.
 */
public class NISCSIHostPortID extends NIResourceID {
    private static final long serialVersionUID = 1L;

    private final String name;

    public NISCSIHostPortID(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return name;
    }
}
