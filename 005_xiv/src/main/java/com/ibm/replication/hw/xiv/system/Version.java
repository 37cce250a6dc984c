package com.ibm.replication.hw.xiv.system;

/**
 * The software version of a device (version_get).
 */
public class Version {

    private final String version;

    public Version(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return version;
    }
}
