package com.ibm.replication.hw.xiv.mirroring;

/**
 * Enumeration for designation attribute of a mirror relation.
 */
public enum Designation {
    /**
     * Constant names are sent verbatim as new_designation values.
     */
    Primary,
    Secondary,
    Master,
    SMaster;
}
