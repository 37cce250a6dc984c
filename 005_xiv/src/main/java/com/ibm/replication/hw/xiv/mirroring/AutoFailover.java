/*
 * Enumerates three automatic failover states: Active, Inactive and NA.
 */
package com.ibm.replication.hw.xiv.mirroring;

public enum AutoFailover {
    Active,
    Inactive,
    NA
}
