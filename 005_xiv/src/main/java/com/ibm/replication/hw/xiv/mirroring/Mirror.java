package com.ibm.replication.hw.xiv.mirroring;

/**
 * Definition of a mirror (or HA relation) to create towards a target.
 */
public abstract class Mirror {

    private final String targetName;

    protected Mirror(String targetName) {
        this.targetName = targetName;
    }

    public String getTargetName() {
        return targetName;
    }
}
