package com.ibm.replication.hw.xiv.connectivity;

/**
 * A remote mirroring target of a device.
 */
public class Target {

    private final String name;

    public Target(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
